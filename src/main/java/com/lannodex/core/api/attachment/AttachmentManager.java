/*
 * The downloads running, one per message key.
 */
package com.lannodex.core.api.attachment;

import com.lannodex.commons.task.KBMTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentManager {

    private static final Map<String, AttachmentTask> TASKS = new ConcurrentHashMap<>();

    public static boolean isAttachmentInProgress(String key) {
        return key != null && TASKS.containsKey(key);
    }

    public static AttachmentTask getBGThreadForAttachment(String key) {
        return key != null ? TASKS.get(key) : null;
    }

    /** Starts downloading the message's file; a download already running for it is joined, or with restart replaced. */
    public static AttachmentTask startDownload(AttachmentViewProperties properties, boolean restart) {
        String key = properties.getMessage().getKeyString();
        AttachmentTask running = getBGThreadForAttachment(key);
        if (running != null && !restart) {
            running.setAttachementViewNew(properties);
            return running;
        }
        removeDownload(running, true);
        AttachmentTask task = new AttachmentTask(properties);
        if (key != null) TASKS.put(key, task);
        properties.getMessage().setAttDownloadInProgress(true);
        task.future = KBMTask.EXECUTOR.submit(task);
        return task;
    }

    /** Forgets the download; cancel also stops it and drops what it fetched. */
    public static void removeDownload(AttachmentTask task, boolean cancel) {
        if (task == null) return;
        if (task.getKey() != null) TASKS.remove(task.getKey(), task);
        if (cancel) task.cancel();
    }
}
