/*
 * native_jni: the native halves of jp.co.gallarix.hybridapp.SHA, ZipExtractor, LevelDB and LocalContentsServer.
 * SHA-256 comes from OpenSSL's libcrypto, unzip from minizip, the key-value store from leveldb; the contents
 * server is plain sockets and threads. Every handle may be 0 (after close or a failed create): each call is then
 * a no-op. Natives that Java never calls have no body here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <regex.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/sendfile.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <minizip/unzip.h>
#include <leveldb/c.h>

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  (void) reserved;
  g_vm = vm;
  return JNI_VERSION_1_6;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
  if (s == NULL) return NULL;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static int mkdirs(const char *path) {
  char buf[PATH_MAX];
  snprintf(buf, sizeof buf, "%s", path);
  for (char *p = buf + 1; *p; p++) {
    if (*p == '/') {
      *p = 0;
      if (mkdir(buf, 0777) != 0 && errno != EEXIST) return -1;
      *p = '/';
    }
  }
  return (mkdir(buf, 0777) == 0 || errno == EEXIST) ? 0 : -1;
}

/* ---------------------------------------------------------------- SHA */

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeCreateInstance(JNIEnv *env, jobject thiz, jint bits) {
  (void) env; (void) thiz; (void) bits; /* stateless: every call computes SHA-256 on its own */
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeDestroyInstance(JNIEnv *env, jobject thiz) {
  (void) env; (void) thiz;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeCalcFileDigest(JNIEnv *env, jobject thiz, jstring path) {
  (void) thiz;
  char *name = dup_jstring(env, path);
  FILE *f = name ? fopen(name, "rb") : NULL;
  free(name);
  if (f == NULL) return NULL;
  EVP_MD_CTX *ctx = EVP_MD_CTX_new();
  EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
  unsigned char buf[65536], md[EVP_MAX_MD_SIZE];
  unsigned int len = 0;
  size_t n;
  while ((n = fread(buf, 1, sizeof buf, f)) > 0) EVP_DigestUpdate(ctx, buf, n);
  int failed = ferror(f);
  fclose(f);
  EVP_DigestFinal_ex(ctx, md, &len);
  EVP_MD_CTX_free(ctx);
  if (failed) return NULL;
  jbyteArray r = (*env)->NewByteArray(env, (jsize) len);
  (*env)->SetByteArrayRegion(env, r, 0, (jsize) len, (const jbyte *) md);
  return r;
}

/* ---------------------------------------------------------------- ZipExtractor */

typedef struct {
  pthread_mutex_t lock;
  char *zip;
  char *dest;
  int running;
  volatile int cancel;
  jobject ref;
  jmethodID on_entry, on_progress, on_finish;
} extractor;

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCreateInstance(JNIEnv *env, jobject thiz) {
  (void) env; (void) thiz;
  extractor *x = calloc(1, sizeof *x);
  pthread_mutex_init(&x->lock, NULL);
  return (jlong) (intptr_t) x;
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeOpen(JNIEnv *env, jobject thiz, jlong h, jstring path) {
  (void) thiz;
  extractor *x = (extractor *) (intptr_t) h;
  if (x == NULL) return JNI_FALSE;
  char *name = dup_jstring(env, path);
  unzFile z = name ? unzOpen64(name) : NULL;
  if (z == NULL) {
    free(name);
    return JNI_FALSE;
  }
  unzClose(z);
  pthread_mutex_lock(&x->lock);
  free(x->zip);
  x->zip = name;
  pthread_mutex_unlock(&x->lock);
  return JNI_TRUE;
}

/* An entry name that would land outside the destination: absolute, or with a ".." part. */
static int escapes(const char *name) {
  if (name[0] == '/' || strchr(name, '\\') != NULL) return 1;
  for (const char *p = name; *p;) {
    const char *e = strchr(p, '/');
    size_t n = e ? (size_t) (e - p) : strlen(p);
    if (n == 2 && p[0] == '.' && p[1] == '.') return 1;
    p += n + (e ? 1 : 0);
  }
  return 0;
}

static double now_seconds(void) {
  struct timeval tv;
  gettimeofday(&tv, NULL);
  return tv.tv_sec + tv.tv_usec / 1e6;
}

/* 0 = done, 1 = cancelled, 2 = error. */
static int extract_all(JNIEnv *env, extractor *x) {
  if (x->zip == NULL || mkdirs(x->dest) != 0) return 2;
  unzFile z = unzOpen64(x->zip);
  if (z == NULL) return 2;
  unz_global_info64 gi;
  unz_file_info64 fi;
  char name[PATH_MAX], out[PATH_MAX * 2];
  uint64_t total_size = 0, done_size = 0;
  int status = 0;
  if (unzGetGlobalInfo64(z, &gi) != UNZ_OK) status = 2;
  for (int r = unzGoToFirstFile(z); status == 0 && r == UNZ_OK; r = unzGoToNextFile(z)) {
    if (unzGetCurrentFileInfo64(z, &fi, name, sizeof name, NULL, 0, NULL, 0) != UNZ_OK) status = 2;
    total_size += fi.uncompressed_size;
  }
  jstring jdest = (*env)->NewStringUTF(env, x->dest);
  jstring jzip = (*env)->NewStringUTF(env, x->zip);
  double start = now_seconds();
  int index = 0;
  for (int r = unzGoToFirstFile(z); status == 0 && r == UNZ_OK; r = unzGoToNextFile(z), index++) {
    if (x->cancel) { status = 1; break; }
    if (unzGetCurrentFileInfo64(z, &fi, name, sizeof name, NULL, 0, NULL, 0) != UNZ_OK || escapes(name)) {
      status = 2;
      break;
    }
    jstring jname = (*env)->NewStringUTF(env, name);
    (*env)->CallVoidMethod(env, x->ref, x->on_entry, jdest, jname, index, (jint) fi.uncompressed_size);
    snprintf(out, sizeof out, "%s/%s", x->dest, name);
    size_t len = strlen(out);
    uint64_t written = 0;
    if (len > 0 && out[len - 1] == '/') {
      if (mkdirs(out) != 0) status = 2;
    } else {
      char *slash = strrchr(out, '/');
      *slash = 0;
      int ok = mkdirs(out) == 0;
      *slash = '/';
      FILE *f = ok ? fopen(out, "wb") : NULL;
      if (f == NULL || unzOpenCurrentFile(z) != UNZ_OK) {
        status = 2;
      } else {
        char buf[65536];
        int n;
        while ((n = unzReadCurrentFile(z, buf, sizeof buf)) > 0) {
          if (fwrite(buf, 1, (size_t) n, f) != (size_t) n) { status = 2; break; }
          written += (uint64_t) n;
          if (x->cancel) { status = 1; break; }
        }
        if (n < 0) status = 2;
        if (unzCloseCurrentFile(z) != UNZ_OK && status == 0) status = 2;
      }
      if (f != NULL && fclose(f) != 0 && status == 0) status = 2;
    }
    if (status == 0) {
      done_size += written;
      double elapsed = now_seconds() - start;
      jint percent = total_size ? (jint) (done_size * 100 / total_size) : 100;
      jint speed = elapsed > 0 ? (jint) (done_size / elapsed) : 0;
      (*env)->CallVoidMethod(env, x->ref, x->on_progress, jdest, jzip, index, (jint) written,
                             (jint) fi.uncompressed_size, (jint) fi.compressed_size, percent,
                             (jint) gi.number_entry, (jint) total_size, speed);
    }
    (*env)->DeleteLocalRef(env, jname);
    if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionClear(env);
    }
  }
  (*env)->DeleteLocalRef(env, jdest);
  (*env)->DeleteLocalRef(env, jzip);
  unzClose(z);
  return status;
}

static void *extract_thread(void *arg) {
  extractor *x = arg;
  JNIEnv *env;
  (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
  int status = extract_all(env, x);
  jobject ref = x->ref;
  pthread_mutex_lock(&x->lock);
  x->running = 0;
  x->ref = NULL;
  pthread_mutex_unlock(&x->lock);
  (*env)->CallVoidMethod(env, ref, x->on_finish, status);
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
  (*env)->DeleteGlobalRef(env, ref);
  (*g_vm)->DetachCurrentThread(g_vm);
  return NULL;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeExtract(JNIEnv *env, jobject thiz, jlong h, jstring dest) {
  extractor *x = (extractor *) (intptr_t) h;
  if (x == NULL) return;
  pthread_mutex_lock(&x->lock);
  if (x->running) {
    pthread_mutex_unlock(&x->lock);
    return;
  }
  jclass cls = (*env)->GetObjectClass(env, thiz);
  x->on_entry = (*env)->GetMethodID(env, cls, "nativeOnEntry", "(Ljava/lang/String;Ljava/lang/String;II)V");
  x->on_progress = (*env)->GetMethodID(env, cls, "nativeOnProgress", "(Ljava/lang/String;Ljava/lang/String;IIIIIIII)V");
  x->on_finish = (*env)->GetMethodID(env, cls, "nativeOnFinish", "(I)V");
  free(x->dest);
  x->dest = dup_jstring(env, dest);
  x->ref = (*env)->NewGlobalRef(env, thiz);
  x->cancel = 0;
  x->running = 1;
  pthread_t t;
  pthread_attr_t attr;
  pthread_attr_init(&attr);
  pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
  if (pthread_create(&t, &attr, extract_thread, x) != 0) {
    x->running = 0;
    (*env)->DeleteGlobalRef(env, x->ref);
    x->ref = NULL;
  }
  pthread_attr_destroy(&attr);
  pthread_mutex_unlock(&x->lock);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCancel(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  extractor *x = (extractor *) (intptr_t) h;
  if (x == NULL) return;
  pthread_mutex_lock(&x->lock);
  if (x->running) x->cancel = 1;
  pthread_mutex_unlock(&x->lock);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeDestroyInstance(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  /* A running extraction holds a global reference to the Java object, so it cannot be finalized meanwhile. */
  extractor *x = (extractor *) (intptr_t) h;
  if (x == NULL) return;
  free(x->zip);
  free(x->dest);
  pthread_mutex_destroy(&x->lock);
  free(x);
}

/* ---------------------------------------------------------------- LevelDB */

typedef struct ldb_iter ldb_iter;
typedef struct {
  leveldb_t *db;
  leveldb_options_t *options;
  leveldb_readoptions_t *read;
  leveldb_writeoptions_t *write;
  ldb_iter *iterators;
} ldb;
struct ldb_iter {
  ldb *owner;
  leveldb_iterator_t *it;
  ldb_iter *next;
};

/* Guards iterator bookkeeping against a close on another thread (the GC may finalize iterators late). */
static pthread_mutex_t ldb_lock = PTHREAD_MUTEX_INITIALIZER;

static jlong get_long(JNIEnv *env, jobject o, jclass c, const char *name) {
  return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, name, "J"));
}
static jint get_int(JNIEnv *env, jobject o, jclass c, const char *name) {
  return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"));
}
static jboolean get_bool(JNIEnv *env, jobject o, jclass c, const char *name) {
  return (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, c, name, "Z"));
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeCreateInstance(JNIEnv *env, jobject thiz, jstring path, jobject o) {
  (void) thiz;
  if (path == NULL || o == NULL) return 0;
  jclass c = (*env)->GetObjectClass(env, o);
  leveldb_options_t *options = leveldb_options_create();
  leveldb_options_set_create_if_missing(options, get_bool(env, o, c, "create_if_missing"));
  leveldb_options_set_error_if_exists(options, get_bool(env, o, c, "error_if_exists"));
  leveldb_options_set_paranoid_checks(options, get_bool(env, o, c, "paranoid_checks"));
  leveldb_options_set_write_buffer_size(options, (size_t) get_long(env, o, c, "write_buffer_size"));
  leveldb_options_set_max_open_files(options, get_int(env, o, c, "max_open_files"));
  leveldb_options_set_block_size(options, (size_t) get_long(env, o, c, "block_size"));
  leveldb_options_set_block_restart_interval(options, get_int(env, o, c, "block_restart_interval"));
  leveldb_options_set_max_file_size(options, (size_t) get_long(env, o, c, "max_file_size"));
  leveldb_options_set_compression(options, get_int(env, o, c, "compression") == 1 ? leveldb_snappy_compression : leveldb_no_compression);
  char *name = dup_jstring(env, path);
  char *err = NULL;
  leveldb_t *db = leveldb_open(options, name, &err);
  free(name);
  if (db == NULL) {
    leveldb_free(err);
    leveldb_options_destroy(options);
    return 0;
  }
  ldb *d = calloc(1, sizeof *d);
  d->db = db;
  d->options = options;
  d->read = leveldb_readoptions_create();
  d->write = leveldb_writeoptions_create();
  return (jlong) (intptr_t) d;
}

static void ldb_close(ldb *d) {
  pthread_mutex_lock(&ldb_lock);
  for (ldb_iter *i = d->iterators; i != NULL; i = i->next) {
    leveldb_iter_destroy(i->it);
    i->it = NULL;
    i->owner = NULL;
  }
  pthread_mutex_unlock(&ldb_lock);
  leveldb_close(d->db);
  leveldb_options_destroy(d->options);
  leveldb_readoptions_destroy(d->read);
  leveldb_writeoptions_destroy(d->write);
  free(d);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  if (h != 0) ldb_close((ldb *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyInstance(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  if (h != 0) ldb_close((ldb *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeNewIterator(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  ldb *d = (ldb *) (intptr_t) h;
  if (d == NULL) return 0;
  ldb_iter *i = calloc(1, sizeof *i);
  i->owner = d;
  i->it = leveldb_create_iterator(d->db, d->read);
  leveldb_iter_seek_to_first(i->it);
  pthread_mutex_lock(&ldb_lock);
  i->next = d->iterators;
  d->iterators = i;
  pthread_mutex_unlock(&ldb_lock);
  return (jlong) (intptr_t) i;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyIterator(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  ldb_iter *i = (ldb_iter *) (intptr_t) h;
  if (i == NULL) return;
  pthread_mutex_lock(&ldb_lock);
  if (i->owner != NULL) {
    for (ldb_iter **p = &i->owner->iterators; *p != NULL; p = &(*p)->next) {
      if (*p == i) { *p = i->next; break; }
    }
    leveldb_iter_destroy(i->it);
  }
  pthread_mutex_unlock(&ldb_lock);
  free(i);
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorHasNext(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  ldb_iter *i = (ldb_iter *) (intptr_t) h;
  if (i == NULL) return JNI_FALSE;
  pthread_mutex_lock(&ldb_lock);
  jboolean valid = i->it != NULL && leveldb_iter_valid(i->it);
  pthread_mutex_unlock(&ldb_lock);
  return valid;
}

static jbyteArray to_bytes(JNIEnv *env, const char *p, size_t n) {
  jbyteArray r = (*env)->NewByteArray(env, (jsize) n);
  (*env)->SetByteArrayRegion(env, r, 0, (jsize) n, (const jbyte *) p);
  return r;
}

JNIEXPORT jobject JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorNext(JNIEnv *env, jobject thiz, jlong h) {
  (void) thiz;
  ldb_iter *i = (ldb_iter *) (intptr_t) h;
  if (i == NULL) return NULL;
  jobject entry = NULL;
  pthread_mutex_lock(&ldb_lock);
  if (i->it != NULL && leveldb_iter_valid(i->it)) {
    size_t kn, vn;
    const char *k = leveldb_iter_key(i->it, &kn);
    const char *v = leveldb_iter_value(i->it, &vn);
    jclass c = (*env)->FindClass(env, "java/util/AbstractMap$SimpleImmutableEntry");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    entry = (*env)->NewObject(env, c, ctor, to_bytes(env, k, kn), to_bytes(env, v, vn));
    leveldb_iter_next(i->it);
  }
  pthread_mutex_unlock(&ldb_lock);
  return entry;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativePut(JNIEnv *env, jobject thiz, jlong h, jbyteArray key, jbyteArray value) {
  (void) thiz;
  ldb *d = (ldb *) (intptr_t) h;
  if (d == NULL || key == NULL || value == NULL) return;
  jsize kn = (*env)->GetArrayLength(env, key), vn = (*env)->GetArrayLength(env, value);
  jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
  jbyte *v = (*env)->GetByteArrayElements(env, value, NULL);
  char *err = NULL;
  leveldb_put(d->db, d->write, (const char *) k, (size_t) kn, (const char *) v, (size_t) vn, &err);
  leveldb_free(err);
  (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
  (*env)->ReleaseByteArrayElements(env, value, v, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDelete(JNIEnv *env, jobject thiz, jlong h, jbyteArray key) {
  (void) thiz;
  ldb *d = (ldb *) (intptr_t) h;
  if (d == NULL || key == NULL) return;
  jsize kn = (*env)->GetArrayLength(env, key);
  jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
  char *err = NULL;
  leveldb_delete(d->db, d->write, (const char *) k, (size_t) kn, &err);
  leveldb_free(err);
  (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeGet(JNIEnv *env, jobject thiz, jlong h, jbyteArray key) {
  (void) thiz;
  ldb *d = (ldb *) (intptr_t) h;
  if (d == NULL || key == NULL) return NULL;
  jsize kn = (*env)->GetArrayLength(env, key);
  jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
  char *err = NULL;
  size_t vn = 0;
  char *v = leveldb_get(d->db, d->read, (const char *) k, (size_t) kn, &vn, &err);
  (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
  leveldb_free(err);
  if (v == NULL) return NULL;
  jbyteArray r = to_bytes(env, v, vn);
  leveldb_free(v);
  return r;
}

/* ---------------------------------------------------------------- LocalContentsServer */

typedef struct {
  char *root;      /* canonical document root */
  char *prefix;    /* URL path prefix, "" = "/" */
  char *index;     /* index file for directories */
  int n_headers, n_types, n_rules;
  char **headers;  /* name, value pairs */
  char **types;    /* extension, MIME type pairs */
  regex_t *patterns;
  char **targets;
  pthread_mutex_t lock;
  int fd;          /* listening socket, -1 when not listening */
  int port;        /* last bound port, kept while suspended */
  int suspended;
  int n_threads;
  pthread_t *threads;
} server;

static const char *const builtin_types[] = {
  "html", "text/html; charset=utf-8", "htm", "text/html; charset=utf-8", "js", "text/javascript; charset=utf-8",
  "mjs", "text/javascript; charset=utf-8", "css", "text/css; charset=utf-8", "json", "application/json",
  "txt", "text/plain; charset=utf-8", "xml", "application/xml", "svg", "image/svg+xml", "png", "image/png",
  "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp", "ico", "image/x-icon",
  "bmp", "image/bmp", "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf",
  "mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/wav", "ogg", "audio/ogg", "mp4", "video/mp4",
  "webm", "video/webm", "pdf", "application/pdf", "wasm", "application/wasm", "zip", "application/zip", NULL
};

static const char *mime_type(server *s, const char *path) {
  const char *dot = strrchr(path, '.');
  if (dot == NULL || strchr(dot, '/') != NULL) return "application/octet-stream";
  dot++;
  for (int i = 0; i < s->n_types; i++) {
    if (strcasecmp(s->types[2 * i], dot) == 0) return s->types[2 * i + 1];
  }
  for (int i = 0; builtin_types[i] != NULL; i += 2) {
    if (strcasecmp(builtin_types[i], dot) == 0) return builtin_types[i + 1];
  }
  return "application/octet-stream";
}

/* Copies a Map<String,String> into name, value pairs; returns the pair count. */
static int map_to_pairs(JNIEnv *env, jobject map, char ***out) {
  *out = NULL;
  if (map == NULL) return 0;
  jclass mc = (*env)->FindClass(env, "java/util/Map");
  jclass ic = (*env)->FindClass(env, "java/util/Iterator");
  jclass ec = (*env)->FindClass(env, "java/util/Map$Entry");
  jclass sc = (*env)->FindClass(env, "java/util/Set");
  jobject set = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mc, "entrySet", "()Ljava/util/Set;"));
  jint n = (*env)->CallIntMethod(env, map, (*env)->GetMethodID(env, mc, "size", "()I"));
  jobject it = (*env)->CallObjectMethod(env, set, (*env)->GetMethodID(env, sc, "iterator", "()Ljava/util/Iterator;"));
  jmethodID has_next = (*env)->GetMethodID(env, ic, "hasNext", "()Z");
  jmethodID next = (*env)->GetMethodID(env, ic, "next", "()Ljava/lang/Object;");
  jmethodID get_key = (*env)->GetMethodID(env, ec, "getKey", "()Ljava/lang/Object;");
  jmethodID get_value = (*env)->GetMethodID(env, ec, "getValue", "()Ljava/lang/Object;");
  char **pairs = calloc((size_t) n * 2 + 1, sizeof *pairs);
  int i = 0;
  while (i < n && (*env)->CallBooleanMethod(env, it, has_next)) {
    jobject e = (*env)->CallObjectMethod(env, it, next);
    pairs[2 * i] = dup_jstring(env, (*env)->CallObjectMethod(env, e, get_key));
    pairs[2 * i + 1] = dup_jstring(env, (*env)->CallObjectMethod(env, e, get_value));
    if (pairs[2 * i] != NULL && pairs[2 * i + 1] != NULL) i++;
  }
  *out = pairs;
  return i;
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeCreateInstance(
    JNIEnv *env, jobject thiz, jstring root, jstring prefix, jobject headers, jobject types, jstring index,
    jboolean browsable, jobjectArray paths) {
  (void) thiz; (void) browsable; /* no directory listing is ever served */
  if (root == NULL) return 0;
  server *s = calloc(1, sizeof *s);
  s->root = dup_jstring(env, root);
  char *p = prefix ? dup_jstring(env, prefix) : strdup("");
  size_t pl = strlen(p);
  while (pl > 0 && p[pl - 1] == '/') p[--pl] = 0;
  s->prefix = strdup(p + strspn(p, "/"));
  free(p);
  s->index = index ? dup_jstring(env, index) : strdup("index.html");
  s->n_headers = map_to_pairs(env, headers, &s->headers);
  s->n_types = map_to_pairs(env, types, &s->types);
  jsize n = paths ? (*env)->GetArrayLength(env, paths) : 0;
  s->patterns = calloc((size_t) n + 1, sizeof *s->patterns);
  s->targets = calloc((size_t) n + 1, sizeof *s->targets);
  for (jsize i = 0; i < n; i++) {
    jobjectArray pair = (*env)->GetObjectArrayElement(env, paths, i);
    if (pair == NULL || (*env)->GetArrayLength(env, pair) < 2) continue;
    char *pattern = dup_jstring(env, (*env)->GetObjectArrayElement(env, pair, 0));
    char *target = dup_jstring(env, (*env)->GetObjectArrayElement(env, pair, 1));
    if (pattern != NULL && target != NULL && regcomp(&s->patterns[s->n_rules], pattern, REG_EXTENDED) == 0) {
      s->targets[s->n_rules++] = target;
    } else {
      free(target);
    }
    free(pattern);
  }
  pthread_mutex_init(&s->lock, NULL);
  s->fd = -1;
  return (jlong) (intptr_t) s;
}

static void send_all(int fd, const char *p, size_t n) {
  while (n > 0) {
    ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
    if (w <= 0) return;
    p += w;
    n -= (size_t) w;
  }
}

static void respond_status(int fd, int code, const char *reason, const char *location) {
  char head[PATH_MAX + 256];
  int n = snprintf(head, sizeof head, "HTTP/1.1 %d %s\r\n%s%s%sContent-Length: 0\r\nConnection: close\r\n\r\n",
                   code, reason, location ? "Location: " : "", location ? location : "", location ? "\r\n" : "");
  send_all(fd, head, (size_t) n);
}

static void url_decode(char *p) {
  char *o = p;
  for (; *p; p++) {
    if (*p == '%' && p[1] && p[2]) {
      char hex[3] = {p[1], p[2], 0};
      *o++ = (char) strtol(hex, NULL, 16);
      p += 2;
    } else {
      *o++ = *p;
    }
  }
  *o = 0;
}

/* Expands $0..$9 in a redirect target with the groups the pattern matched. */
static void expand_target(const char *target, const char *path, regmatch_t *m, char *out, size_t size) {
  size_t o = 0;
  for (const char *t = target; *t && o + 1 < size; t++) {
    if (*t == '$' && t[1] >= '0' && t[1] <= '9' && m[t[1] - '0'].rm_so >= 0) {
      regmatch_t g = m[t[1] - '0'];
      for (regoff_t i = g.rm_so; i < g.rm_eo && o + 1 < size; i++) out[o++] = path[i];
      t++;
    } else {
      out[o++] = *t;
    }
  }
  out[o] = 0;
}

static void serve(server *s, int fd) {
  char req[16384];
  size_t len = 0;
  while (len < sizeof req - 1) {
    ssize_t r = recv(fd, req + len, sizeof req - 1 - len, 0);
    if (r <= 0) return;
    len += (size_t) r;
    req[len] = 0;
    if (strstr(req, "\r\n\r\n") != NULL) break;
  }
  char method[16], target[8192];
  if (sscanf(req, "%15s %8191s", method, target) != 2) {
    respond_status(fd, 400, "Bad Request", NULL);
    return;
  }
  int head = strcmp(method, "HEAD") == 0;
  if (!head && strcmp(method, "GET") != 0) {
    respond_status(fd, 405, "Method Not Allowed", NULL);
    return;
  }
  target[strcspn(target, "?#")] = 0;
  url_decode(target);
  regmatch_t m[10];
  for (int i = 0; i < s->n_rules; i++) {
    if (regexec(&s->patterns[i], target, 10, m, 0) == 0) {
      char location[PATH_MAX];
      expand_target(s->targets[i], target, m, location, sizeof location);
      respond_status(fd, 302, "Found", location);
      return;
    }
  }
  const char *path = target;
  size_t plen = strlen(s->prefix);
  if (plen > 0) {
    if (path[0] != '/' || strncmp(path + 1, s->prefix, plen) != 0 || (path[plen + 1] != '/' && path[plen + 1] != 0)) {
      respond_status(fd, 404, "Not Found", NULL);
      return;
    }
    path += plen + 1;
  }
  char file[PATH_MAX * 3], real[PATH_MAX];
  snprintf(file, sizeof file, "%s/%s", s->root, path[0] == '/' ? path + 1 : path);
  struct stat st;
  if (realpath(file, real) != NULL && stat(real, &st) == 0 && S_ISDIR(st.st_mode)) {
    snprintf(file, sizeof file, "%s/%s", real, s->index);
  }
  size_t rlen = strlen(s->root);
  if (realpath(file, real) == NULL || strncmp(real, s->root, rlen) != 0 || (real[rlen] != '/' && real[rlen] != 0)
      || stat(real, &st) != 0 || !S_ISREG(st.st_mode)) {
    respond_status(fd, 404, "Not Found", NULL);
    return;
  }
  int in = open(real, O_RDONLY);
  if (in < 0) {
    respond_status(fd, 404, "Not Found", NULL);
    return;
  }
  off_t from = 0, to = st.st_size - 1;
  int partial = 0;
  const char *range = strcasestr(req, "\r\nRange: bytes=");
  if (range != NULL && st.st_size > 0) {
    range += strlen("\r\nRange: bytes=");
    long long a = -1, b = -1;
    if (range[0] == '-') {
      b = atoll(range + 1);
      if (b > 0) from = st.st_size > b ? st.st_size - b : 0;
      partial = b > 0;
    } else if (sscanf(range, "%lld-%lld", &a, &b) >= 1 && a < st.st_size) {
      from = a;
      if (b >= a && b < st.st_size) to = b;
      partial = 1;
    }
  }
  char head_buf[8192];
  int n = snprintf(head_buf, sizeof head_buf, "HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %lld\r\n"
                   "Accept-Ranges: bytes\r\nConnection: close\r\n", partial ? "206 Partial Content" : "200 OK",
                   mime_type(s, real), (long long) (to - from + 1));
  if (partial) {
    n += snprintf(head_buf + n, sizeof head_buf - n, "Content-Range: bytes %lld-%lld/%lld\r\n",
                  (long long) from, (long long) to, (long long) st.st_size);
  }
  for (int i = 0; i < s->n_headers && n < (int) sizeof head_buf; i++) {
    n += snprintf(head_buf + n, sizeof head_buf - n, "%s: %s\r\n", s->headers[2 * i], s->headers[2 * i + 1]);
  }
  if (n < (int) sizeof head_buf) n += snprintf(head_buf + n, sizeof head_buf - n, "\r\n");
  send_all(fd, head_buf, (size_t) (n < (int) sizeof head_buf ? n : (int) sizeof head_buf - 1));
  if (!head) {
    off_t off = from;
    while (off <= to) {
      ssize_t w = sendfile(fd, in, &off, (size_t) (to - off + 1));
      if (w <= 0) break;
    }
  }
  close(in);
}

static void *accept_loop(void *arg) {
  server *s = arg;
  int lfd = s->fd;
  for (;;) {
    int fd = accept(lfd, NULL, NULL);
    if (fd < 0) {
      if (errno == EINTR || errno == ECONNABORTED) continue;
      return NULL; /* the listening socket was shut down */
    }
    struct timeval tv = {10, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    serve(s, fd);
    shutdown(fd, SHUT_WR);
    close(fd);
  }
}

/* Binds 127.0.0.1:port and starts the workers; returns the port, or -1. Called with the lock held. */
static int listen_on(server *s, int port) {
  int fd = socket(AF_INET, SOCK_STREAM, 0);
  if (fd < 0) return -1;
  int one = 1;
  setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  struct sockaddr_in a;
  memset(&a, 0, sizeof a);
  a.sin_family = AF_INET;
  a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  a.sin_port = htons((uint16_t) port);
  socklen_t alen = sizeof a;
  if (bind(fd, (struct sockaddr *) &a, sizeof a) != 0 || listen(fd, 64) != 0
      || getsockname(fd, (struct sockaddr *) &a, &alen) != 0) {
    close(fd);
    return -1;
  }
  s->fd = fd;
  s->port = ntohs(a.sin_port);
  s->suspended = 0;
  s->threads = calloc((size_t) s->n_threads, sizeof *s->threads);
  for (int i = 0; i < s->n_threads; i++) pthread_create(&s->threads[i], NULL, accept_loop, s);
  return s->port;
}

/* Stops accepting and joins the workers. Called with the lock held. */
static void stop_listening(server *s) {
  if (s->fd < 0) return;
  shutdown(s->fd, SHUT_RDWR);
  for (int i = 0; i < s->n_threads; i++) pthread_join(s->threads[i], NULL);
  free(s->threads);
  s->threads = NULL;
  close(s->fd);
  s->fd = -1;
}

JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStartListening(JNIEnv *env, jobject thiz, jlong h, jint port, jint threads) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return -1;
  pthread_mutex_lock(&s->lock);
  stop_listening(s);
  s->n_threads = threads > 0 ? threads : 1;
  int r = listen_on(s, port);
  pthread_mutex_unlock(&s->lock);
  return r;
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsListening(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return JNI_FALSE;
  pthread_mutex_lock(&s->lock);
  jboolean r = s->fd >= 0;
  pthread_mutex_unlock(&s->lock);
  return r;
}

JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeGetListenPortNumber(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return 0;
  pthread_mutex_lock(&s->lock);
  jint r = s->fd >= 0 ? s->port : 0;
  pthread_mutex_unlock(&s->lock);
  return r;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeSuspendListening(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return;
  pthread_mutex_lock(&s->lock);
  if (s->fd >= 0) {
    stop_listening(s);
    s->suspended = 1;
  }
  pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsSuspended(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return JNI_FALSE;
  pthread_mutex_lock(&s->lock);
  jboolean r = (jboolean) s->suspended;
  pthread_mutex_unlock(&s->lock);
  return r;
}

JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeResumeListening(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return -1;
  pthread_mutex_lock(&s->lock);
  int r = s->fd >= 0 ? s->port : -1;
  if (r < 0 && s->suspended) {
    r = listen_on(s, s->port);
    if (r < 0) r = listen_on(s, 0);
  }
  pthread_mutex_unlock(&s->lock);
  return r;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStopListening(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return;
  pthread_mutex_lock(&s->lock);
  stop_listening(s);
  s->suspended = 0;
  pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeDestroyInstance(JNIEnv *env, jobject thiz, jlong h) {
  (void) env; (void) thiz;
  server *s = (server *) (intptr_t) h;
  if (s == NULL) return;
  pthread_mutex_lock(&s->lock);
  stop_listening(s);
  pthread_mutex_unlock(&s->lock);
  for (int i = 0; i < 2 * s->n_headers; i++) free(s->headers[i]);
  for (int i = 0; i < 2 * s->n_types; i++) free(s->types[i]);
  for (int i = 0; i < s->n_rules; i++) {
    regfree(&s->patterns[i]);
    free(s->targets[i]);
  }
  free(s->headers);
  free(s->types);
  free(s->patterns);
  free(s->targets);
  free(s->root);
  free(s->prefix);
  free(s->index);
  pthread_mutex_destroy(&s->lock);
  free(s);
}
