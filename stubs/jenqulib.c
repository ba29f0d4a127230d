/*
 * Stand-in for the native enqueue library jenqulib (JNI), the lock server's native client,
 * which can't be had. It keeps the lock table in the process's memory and implements only
 * the native methods that com.sap.bc.krn.enqu.EnquLocktable calls. The Java side serializes
 * every table call on EnquSync.o, so the library itself takes no lock.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/time.h>

#define NATIVE_VERSION 5   /* the interface version EnquLocktable requires */
#define MAX_GRANULES   100 /* granules in one lock operation */
#define RC_COLLISION   1   /* a granule is held by another owner */
#define RC_ERROR       2   /* refused: unknown operation, index or too many granules */

#define FN(name) Java_com_sap_bc_krn_enqu_EnquLocktable_##name
#define STR "Ljava/lang/String;"

typedef struct {
  char *name, *mode, *arg, *owner1, *owner2, *client, *uname, *tcode, *obj;
  int usecount;
  char backup[2];
} entry_t;

static entry_t *table;
static int entries, capacity;

static char **pf_keys, **pf_values;  /* the profile named by pf=FILE */
static int pf_count;

static char owner[2][59];            /* the current owner id pair */
static unsigned long owner_seq;
static long long stamp_sec, stamp_nsec;
static int trace;
static time_t start_time;

/* the last native call: all of it, the Java upcalls within it and its table work */
static long long call_t0, last_call, last_upcall, last_enq;

static long long now_us(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

static void call_begin(void) { call_t0 = now_us(); last_upcall = last_enq = 0; }
static void call_end(void) { last_call = now_us() - call_t0; }

#define UPCALL(expr) do { long long t_ = now_us(); expr; last_upcall += now_us() - t_; } while (0)

static char *jstr(JNIEnv *env, jstring s) {
  if (s == NULL) return strdup("");
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static char *trim(char *s) {
  char *e = s + strlen(s);
  while (*s == ' ' || *s == '\t') s++;
  while (e > s && (unsigned char)e[-1] <= ' ') *--e = 0;
  return s;
}

static const char *profile_value(const char *key) {
  for (int i = 0; i < pf_count; i++)
    if (strcmp(pf_keys[i], key) == 0) return pf_values[i];
  return NULL;
}

static void load_profile(const char *file) {
  char line[1024];
  FILE *f = fopen(file, "r");
  if (f == NULL) return;
  while (fgets(line, sizeof line, f)) {
    char *p = strchr(line, '#'), *eq;
    if (p) *p = 0;
    if ((eq = strchr(line, '=')) == NULL) continue;
    *eq = 0;
    char *key = trim(line);
    if (*key == 0) continue;
    pf_keys = realloc(pf_keys, (pf_count + 1) * sizeof *pf_keys);
    pf_values = realloc(pf_values, (pf_count + 1) * sizeof *pf_values);
    pf_keys[pf_count] = strdup(key);
    pf_values[pf_count++] = strdup(trim(eq + 1));
  }
  fclose(f);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  start_time = time(NULL);
  return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL FN(jEnquLocktableSapargv)(JNIEnv *env, jobject self, jobjectArray args) {
  int n = args ? (*env)->GetArrayLength(env, args) : 0;
  for (int i = 0; i < n; i++) {
    char *a = jstr(env, (*env)->GetObjectArrayElement(env, args, i));
    if (strncmp(a, "pf=", 3) == 0) {
      for (int k = 0; k < pf_count; k++) { free(pf_keys[k]); free(pf_values[k]); }
      pf_count = 0;
      load_profile(a + 3);
    }
    free(a);
  }
  return 0;
}

JNIEXPORT jint JNICALL FN(jEnquLocktableNativeInfo)(JNIEnv *env, jobject self, jint what) {
  const char *sysnr = profile_value("SAPSYSTEM");
  switch (what) {
  case 0: return NATIVE_VERSION;
  case 2: return (jint)(sizeof(void *) * 8);  /* bit size */
  case 3: return 1;                           /* strings are passed as Unicode */
  case 6: return 0;                           /* not thread safe: the caller serializes */
  case 7: return (jint)start_time;
  case 8: return sysnr ? atoi(sysnr) : -1;
  default: return -1;
  }
}

JNIEXPORT jint JNICALL FN(jEnquLocktableSetTrace)(JNIEnv *env, jobject self, jint level) {
  trace = level;
  return 0;
}

/* ---------------------------------------------------------------- the lock table */

typedef struct { char *name, *mode, *arg; } granule_t;

static int owns(entry_t *e, const char *owner1, const char *owner2) {
  return strcmp(e->owner1, owner1) == 0 || strcmp(e->owner2, owner2) == 0;
}

static int same_object(entry_t *e, granule_t *g) {
  return strcmp(e->name, g->name) == 0 && strcmp(e->arg, g->arg) == 0;
}

static entry_t *find(granule_t *g, const char *owner1, const char *owner2) {
  for (int i = 0; i < entries; i++)
    if (same_object(&table[i], g) && strcmp(table[i].mode, g->mode) == 0 &&
        owns(&table[i], owner1, owner2))
      return &table[i];
  return NULL;
}

static void remove_entry(int i) {
  entry_t *e = &table[i];
  free(e->name); free(e->mode); free(e->arg); free(e->owner1); free(e->owner2);
  free(e->client); free(e->uname); free(e->tcode); free(e->obj);
  memmove(e, e + 1, (entries - i - 1) * sizeof *e);
  entries--;
}

/* all granules or none */
static int enqueue(granule_t *g, int n, char **s) {
  for (int k = 0; k < n; k++)
    for (int i = 0; i < entries; i++)
      if (same_object(&table[i], &g[k]) && !owns(&table[i], s[0], s[1]) &&
          (strcmp(table[i].mode, "S") != 0 || strcmp(g[k].mode, "S") != 0))
        return RC_COLLISION;
  for (int k = 0; k < n; k++) {
    entry_t *e = find(&g[k], s[0], s[1]);
    if (e) { e->usecount++; continue; }
    if (entries == capacity)
      table = realloc(table, (capacity = capacity * 2 + 16) * sizeof *table);
    e = &table[entries++];
    e->name = strdup(g[k].name); e->mode = strdup(g[k].mode); e->arg = strdup(g[k].arg);
    e->owner1 = strdup(s[0]); e->owner2 = strdup(s[1]);
    e->client = strdup(s[2]); e->uname = strdup(s[3]); e->tcode = strdup(s[4]); e->obj = strdup(s[5]);
    e->usecount = 1;
    strcpy(e->backup, " ");
  }
  return 0;
}

static void dequeue(granule_t *g, int n, char **s) {
  for (int k = 0; k < n; k++) {
    entry_t *e = find(&g[k], s[0], s[1]);
    if (e && --e->usecount == 0) remove_entry(e - table);
  }
}

/* the strings come in the order EnquLocktableTest passes them: client, user name, transaction
   code and object name */
JNIEXPORT jint JNICALL FN(jEnquLocktableOp)(JNIEnv *env, jobject self, jchar op, jint grplocmode,
    jint usecount, jstring owner1, jstring owner2, jchar scope, jstring client, jstring uname,
    jstring tcode, jstring obj, jobjectArray granules) {
  int rc = 0, n = granules ? (*env)->GetArrayLength(env, granules) : 0;
  jstring js[6] = { owner1, owner2, client, uname, tcode, obj };
  char *s[6];
  granule_t *g = calloc(n + 1, sizeof *g);

  call_begin();
  for (int i = 0; i < 6; i++) s[i] = jstr(env, js[i]);
  jclass gc = (*env)->FindClass(env, "com/sap/bc/krn/enqu/EnquLocktableGranule");
  jmethodID get[3] = {
    (*env)->GetMethodID(env, gc, "getName", "()" STR),
    (*env)->GetMethodID(env, gc, "getMode", "()" STR),
    (*env)->GetMethodID(env, gc, "getArg", "()" STR) };
  for (int k = 0; k < n; k++) {
    jobject o = (*env)->GetObjectArrayElement(env, granules, k);
    char **field[3] = { &g[k].name, &g[k].mode, &g[k].arg };
    for (int f = 0; f < 3; f++) {
      jstring v = NULL;
      if (o) UPCALL(v = (*env)->CallObjectMethod(env, o, get[f]));
      *field[f] = jstr(env, v);
    }
    (*env)->DeleteLocalRef(env, o);
  }

  long long t = now_us();
  if (n > MAX_GRANULES) rc = RC_ERROR;
  else switch (op) {
  case '1': rc = enqueue(g, n, s); break;
  case '2': dequeue(g, n, s); break;
  case '3':                                  /* dequeue all */
    for (int i = entries - 1; i >= 0; i--)
      if (owns(&table[i], s[0], s[1])) remove_entry(i);
    break;
  case 'P':                                  /* enqueue perm: back the owner's entries up */
    for (int i = 0; i < entries; i++)
      if (owns(&table[i], s[0], s[1])) strcpy(table[i].backup, "B");
    break;
  default: rc = RC_ERROR;
  }
  last_enq = now_us() - t;

  if (trace > 0)
    fprintf(stderr, "jenqulib: op '%c' %s/%s %d granules rc=%d\n", (char)op, s[0], s[1], n, rc);
  for (int k = 0; k < n; k++) { free(g[k].name); free(g[k].mode); free(g[k].arg); }
  for (int i = 0; i < 6; i++) free(s[i]);
  free(g);
  call_end();
  return rc;
}

static int mask_matches(const char *mask, const char *value) {
  return mask[strspn(mask, " ")] == 0 || strcmp(mask, value) == 0;
}

/* masks on client, user name, name and argument, the order of -read's parameters */
JNIEXPORT jint JNICALL FN(jEnquLocktableList)(JNIEnv *env, jobject self, jstring a0, jstring a1,
    jstring a2, jstring a3) {
  call_begin();
  char *m[4] = { jstr(env, a0), jstr(env, a1), jstr(env, a2), jstr(env, a3) };
  int *hit = malloc((entries + 1) * sizeof *hit), hits = 0;

  long long t = now_us();
  for (int i = 0; i < entries; i++) {
    entry_t *e = &table[i];
    if (mask_matches(m[0], e->client) && mask_matches(m[1], e->uname) &&
        mask_matches(m[2], e->name) && mask_matches(m[3], e->arg))
      hit[hits++] = i;
  }
  last_enq = now_us() - t;

  jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "add",
      "(" STR STR STR STR STR STR STR STR STR "II" STR ")V");
  for (int h = 0; h < hits; h++) {
    entry_t *e = &table[hit[h]];
    const char *v[10] = { e->name, e->mode, e->arg, e->owner1, e->owner2, e->obj, e->client,
                          e->uname, e->tcode, e->backup };
    jstring j[10];
    for (int k = 0; k < 10; k++) j[k] = (*env)->NewStringUTF(env, v[k]);
    UPCALL((*env)->CallVoidMethod(env, self, add, j[0], j[1], j[2], j[3], j[4], j[5], j[6], j[7],
                                  j[8], e->usecount, e->usecount, j[9]));
    for (int k = 0; k < 10; k++) (*env)->DeleteLocalRef(env, j[k]);
  }
  for (int i = 0; i < 4; i++) free(m[i]);
  free(hit);
  call_end();
  return 0;
}

/* ---------------------------------------------------------------- ids, stamps, settings */

/* timestamp 22, thread 2, system number 2, host name 32 */
static void new_owner(char *id) {
  char ts[16], host[64] = "";
  time_t now = time(NULL);
  struct tm tm;
  const char *sysnr = profile_value("SAPSYSTEM");
  strftime(ts, sizeof ts, "%Y%m%d%H%M%S", localtime_r(&now, &tm));
  gethostname(host, sizeof host - 1);
  snprintf(id, 59, "%.14s%08lu%02u%-2.2s%-32.32s", ts, ++owner_seq % 100000000UL,
           (unsigned)gettid() % 100u, sysnr ? sysnr : "00", host);
}

JNIEXPORT jint JNICALL FN(jEnquLocktableGetOwnerId)(JNIEnv *env, jobject self, jint indx) {
  call_begin();
  int fresh = owner[0][0] == 0;
  if (fresh || indx == 1 || indx == 3) new_owner(owner[0]);
  if (fresh || indx == 2 || indx == 3) new_owner(owner[1]);
  jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "sendOwnerIDs",
                                       "(" STR STR ")V");
  jstring o1 = (*env)->NewStringUTF(env, owner[0]), o2 = (*env)->NewStringUTF(env, owner[1]);
  UPCALL((*env)->CallVoidMethod(env, self, send, o1, o2));
  call_end();
  return indx >= 0 && indx <= 3 ? 0 : RC_ERROR;
}

JNIEXPORT jint JNICALL FN(jEnquLocktableGetStamp)(JNIEnv *env, jobject self) {
  struct timespec t;
  call_begin();
  clock_gettime(CLOCK_REALTIME, &t);
  if (t.tv_sec < stamp_sec || (t.tv_sec == stamp_sec && t.tv_nsec <= stamp_nsec)) {
    t.tv_sec = stamp_sec;
    t.tv_nsec = stamp_nsec + 1;
    if (t.tv_nsec >= 1000000000L) { t.tv_sec++; t.tv_nsec = 0; }
  }
  stamp_sec = t.tv_sec;
  stamp_nsec = t.tv_nsec;
  jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "sendStamp", "(III)V");
  UPCALL((*env)->CallVoidMethod(env, self, send, (jint)(stamp_sec / 1000000000LL),
                                (jint)(stamp_sec % 1000000000LL), (jint)stamp_nsec));
  call_end();
  return 0;
}

JNIEXPORT jint JNICALL FN(jEnquLocktableProperties)(JNIEnv *env, jobject self) {
  call_begin();
  jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "sendProperties",
                                       "(IIIIIIII)V");
  UPCALL((*env)->CallVoidMethod(env, self, send, MAX_GRANULES, 0, 0, 0, 0, 0, 0, 0));
  call_end();
  return 0;
}

JNIEXPORT jint JNICALL FN(jEnquLocktableGetConfig)(JNIEnv *env, jobject self, jint envkeysonly,
    jstring envkey) {
  call_begin();
  char *key = jstr(env, envkey);
  jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
                                       "sendTypeAndStringPair", "(I" STR STR ")V");
  for (int i = 0; i < pf_count; i++) {
    if (*key && strcmp(key, pf_keys[i]) != 0) continue;
    jstring k = (*env)->NewStringUTF(env, pf_keys[i]), v = (*env)->NewStringUTF(env, pf_values[i]);
    UPCALL((*env)->CallVoidMethod(env, self, send, 0, k, v));
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
  }
  free(key);
  call_end();
  return 0;
}

/* ---------------------------------------------------------------- clocks in microseconds */

JNIEXPORT jlong JNICALL FN(jPerfTimesgetStampUs)(JNIEnv *env, jobject self) { return now_us(); }
JNIEXPORT jlong JNICALL FN(jPerfTimesgetDeltaUs)(JNIEnv *env, jobject self, jlong start) {
  return now_us() - start;
}
JNIEXPORT jlong JNICALL FN(jPerfTimesgetDelta2Us)(JNIEnv *env, jobject self, jlong start, jlong actual) {
  return actual - start;
}
JNIEXPORT jlong JNICALL FN(jPerfTimeselapsed)(JNIEnv *env, jobject self) {
  struct timeval t;
  gettimeofday(&t, NULL);
  return t.tv_sec * 1000000LL + t.tv_usec;
}
JNIEXPORT jlong JNICALL FN(jPerfTimeslastCall)(JNIEnv *env, jobject self) { return last_call; }
JNIEXPORT jlong JNICALL FN(jPerfTimeslastUpCall)(JNIEnv *env, jobject self) { return last_upcall; }
JNIEXPORT jlong JNICALL FN(jPerfTimeslastEnq)(JNIEnv *env, jobject self) { return last_enq; }
