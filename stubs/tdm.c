/*
 * Stand-in for the SDK's native core, which uploads files to cloud storage and queues one result per
 * upload; that core cannot be had here. Its queue is the plain file named by TDM_COS_RESULTS: each call
 * returns the next complete line, without its newline, or NULL when none has been written yet.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static long readOffset = 0;

JNIEXPORT jstring JNICALL Java_com_minomex_tdm_bridge_COSFileUploadObserver_TDMGetUploadFileByCOSResult(JNIEnv *env, jobject self)
{
    const char *path = getenv("TDM_COS_RESULTS");
    FILE *file = path ? fopen(path, "r") : NULL;
    char *line = NULL;
    size_t size = 0;
    jstring result = NULL;

    if (file == NULL)
        return NULL;

    if (fseek(file, readOffset, SEEK_SET) == 0) {
        ssize_t length = getline(&line, &size, file);
        if (length > 0 && line[length - 1] == '\n') {
            readOffset += length;
            line[length - 1] = '\0';
            result = (*env)->NewStringUTF(env, line);
        }
    }

    free(line);
    fclose(file);
    return result;
}
