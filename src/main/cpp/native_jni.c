/* native_jni: JNI bodies of SHA, ZipExtractor, LevelDB and LocalContentsServer. */
