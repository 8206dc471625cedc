package jp.co.gallarix.hybridapp.appbase;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter that rejects the entry with a given name. kind 0 takes the name from a String,
 * other kinds from the ContentsManager's current digest.
 */
public final class ContentsFileFilter implements FilenameFilter {

    /** 0 = exclude a caller-provided name (target = java.lang.String).
     *  other = exclude the current contents digest (target = ContentsManager). */
    public final int kind;
    public final Object target;

    public ContentsFileFilter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean accept(File dir, String name) {
        boolean accepted;
        switch (kind) {
            case 0: {
                String nameToExclude = (String) target;
                // Only an entry with the excluded name inside a directory is rejected; a dir that
                // is not a directory accepts everything.
                accepted = !dir.isDirectory() || !name.equals(nameToExclude);
                break;
            }

            default: {
                ContentsManager manager = (ContentsManager) target;
                // The digest is read on each call, so it follows changes to currentDigest.
                accepted = !dir.isDirectory() || !name.equals(manager.currentDigest);
                break;
            }
        }
        return accepted;
    }
}
