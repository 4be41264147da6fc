/*
 * Keeps fetched HTML in-app message markup in a ten-entry LRU memory cache keyed by message ID,
 * and serves it through a single process-wide instance. fetchMarkupUrgent returns an up-to-date
 * cached entry if there is one. Otherwise it starts a thread for the markup fetch and, for
 * messages that SilverEggIntegration flags, a second thread for recommendation JSON, then waits on
 * a shared CountDownLatch and combines the two results. fetchMarkupDelayed only queues
 * lowest-priority MarkupFetchTask runs when the cache lacks a current copy. shrinkCache prunes
 * entries against the server's message list by comparing updated_at dates that HtmlMessage parses.
 */
package io.repro.android.message.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MarkupStore {

    /**
     * Created lazily by getInstance under the class lock; the constructor is private, so this is
     * the only instance.
     */
    private static MarkupStore sInstance;

    /**
     * sizeOf is not overridden, so LruCache counts each entry as one unit: at most ten messages
     * are kept, and the least recently used one is evicted first.
     */
    private static final int MEMORY_CACHE_MAX_NUM = 10;
    /**
     * Pattern for parsing updated_at; T and Z are quoted, so they are matched as literal
     * characters.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Markup and recommendation fetches queue on separate executors; cancelPrecachingTasks and
     * removeMarkupFetchTasks touch only the markup one, while clearAllTasks empties both.
     */
    private final MarkupFetchTaskExecutor<HtmlMessage> mMarkupExecutor = new MarkupFetchTaskExecutor<>();
    private final MarkupFetchTaskExecutor<SilverEggMessage> mSilverEggExecutor = new MarkupFetchTaskExecutor<>();
    private MarkupMemoryCache mMarkupMemoryCache = new MarkupMemoryCache(MEMORY_CACHE_MAX_NUM);
    
    /**
     * Set by setInAppMessageRefetchable and read by getMaxTrialNum to choose one or four
     * delayed-fetch attempts.
     */
    private boolean mIsInAppMessageRefetchable;

    /**
     * All fields are final except mSilverEggMessage, which fetchMarkupUrgent attaches after both
     * fetches finish.
     */
    public static class HtmlMessage {
        private final String mMessageId;
        private final String mUpdatedAt;
        private final String mMarkupString;
        private final MessageApiResponse mMessageApiResponse;
        private SilverEggMessage mSilverEggMessage;
        
        public MessageApiResponse getMessageApiResponse() {
            return mMessageApiResponse;
        }

        public HtmlMessage(String messageId, String updatedAt, MessageApiResponse messageApiResponse,
                           String markupString) {
            mMessageId = messageId;
            mUpdatedAt = updatedAt;
            mMarkupString = markupString;
            mMessageApiResponse = messageApiResponse;
        }
        
        /**
         * Splices the recommendation JSON in by replacing the exact placeholder text, so markup
         * without that literal, spacing included, comes back unchanged. Example: JSON
         * {"items":[1]} turns "return null;" into "return {"items":[1]};". With no recommendation,
         * or null JSON, the original markup is returned.
         */
        public String getReplacedMarkupForSilverEgg() {
            // SilverEggMessage がなければ何もしない。
            if (mSilverEggMessage == null || mSilverEggMessage.getJsonString() == null) return mMarkupString;
            String replacedFunction = String.format(Locale.US, "function getSilverEggRecommendations() { return %s; };", mSilverEggMessage.getJsonString());
            return mMarkupString.replace("function getSilverEggRecommendations() { return null; };", replacedFunction);
        }
        
        public String getSilverEggMessage() {
            return mSilverEggMessage == null ? null : mSilverEggMessage.getJsonString();
        }

        /**
         * A new SimpleDateFormat is built on each call, so no parser state is shared between
         * threads; null is returned when mUpdatedAt does not match DATE_FORMAT.
         */
        public Date getUpdatedAtAsDate() {
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

            try {
                return dateFormat.parse(mUpdatedAt);
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * getMarkupFetchingProcess caches a message only when this holds: non-empty ID and markup,
         * and a non-null updated_at, which may be empty.
         */
        public boolean hasValidData() {
            return mMessageId != null && !mMessageId.isEmpty()
                    && mUpdatedAt != null
                    && mMarkupString != null && !mMarkupString.isEmpty();
        }

        /**
         * True when the cached date equals or follows the message's date: cached 10:00 against
         * message 10:00 gives true, against 10:05 gives false. A null date on either side throws
         * NullPointerException, which is caught, so an unparseable date counts as stale and forces
         * a download.
         */
        public boolean isNewerOrEqualDateTo(InAppMessage message) {
            try {
                return !getUpdatedAtAsDate().before(message.getUpdatedAtAsDate());
            } catch (NullPointerException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Message ID: %s, updated_at: %s", mMessageId, mUpdatedAt);
        }
    }

    /**
     * LRU map from message ID to fetched HtmlMessage, bounded by entry count.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static class MarkupMemoryCache extends LruCache<String /* message ID */, HtmlMessage> {

        public MarkupMemoryCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Removes the cached message. If the cache for messageId does not
         * exist, do nothing.
         *
         * @param messageId ID of a message.
         * @return The cached message directly before removal.
         */
        public HtmlMessage removeCachedMessage(String messageId) {
            // LruCache.remove returns null for an absent key, so the log line is written only for
            // real removals.
            HtmlMessage previousValue = remove(messageId);

            if (previousValue != null) {
                Log.v("MarkupStore: Removed cached message from memory cache. (ID: " + messageId + ")");
            }

            return previousValue;
        }
    }
    
    /**
     * SilverEggFetchTask creates one only from a response that passed isValidResponse.
     */
    public static class SilverEggMessage {
        private final String mJsonString;
        
        public SilverEggMessage(String jsonString) {
            this.mJsonString = jsonString;
        }
        
        public String getJsonString() {
            return mJsonString;
        }
    }
    
    /**
     * Gets the cached message if a novel message is cached; if NOT, fetches
     * a novel message and caches it.
     *
     * @param inAppMessage Message.
     * @return Markup of message.
     */
    public HtmlMessage fetchMarkupUrgent(InAppMessage inAppMessage) {
        // Passes a null cookie and product key and always reads and updates the cache; a message
        // flagged by SilverEggIntegration still takes the two-thread path, with those null
        // options.
        return fetchMarkupUrgent(inAppMessage, null, null, true);
    }

    /**
     * Gets the cached message if a novel message is cached; if NOT, fetch
     * a novel message.
     *
     * @param inAppMessage  Message.
     * @param silverEggCookie Silver Egg cookie.
     * @param silverEggProdKey Silver Egg product key.
     * @param saveToCache TRUE to use and update the cache.
     * @return Markup of message. NULL will be returned if any error happens when
     *         fetching message.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public HtmlMessage fetchMarkupUrgent(InAppMessage inAppMessage, String silverEggCookie, String silverEggProdKey, boolean saveToCache) {
        HtmlMessage cachedMessage = null;
        
        // With saveToCache false, the cache is neither read here nor written by the fetch thread.
        if (saveToCache) {
            cachedMessage = getLatestCachedMessageIfExists(inAppMessage);
            
            if (cachedMessage != null) {
                return cachedMessage;
            }
        }
        
        // Fetches both message and Silver Egg JSON simultaneously.
        final HtmlMessage[] markupMessage = new HtmlMessage[1];
        final SilverEggMessage[] silverEggMessage = new SilverEggMessage[1];
        
        CountDownLatch latch;
        
        // Recommendation messages fetch markup and recommendations in parallel, so the wait is
        // bounded by the slower of the two rather than by their sum.
        if (SilverEggIntegration.isSilverEggMessage(inAppMessage)) {
            final SilverEggIntegration.SilverEggApiOptions silverEggApiOptions = SilverEggIntegration.SilverEggApiOptions.create()
                    .setSilverEggCookie(silverEggCookie)
                    .setSilverEggProdKey(silverEggProdKey);
            
            // Count of two: each runnable counts down exactly once in every outcome, failures
            // included, so await returns as soon as both finish.
            latch = new CountDownLatch(2);
            
            // Silver Egg recommendation's response is used only in Silver Egg messages, so we don't care silverEggMessage[0] in non-Silver Egg messages.
            final Thread callMessageApi = new Thread(
                    getMarkupFetchingProcess(inAppMessage, saveToCache, latch, markupMessage),
                    "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");

            final Thread callSilverEggMessageApi = new Thread(
                    getSilverEggFetchingProcess(inAppMessage, silverEggApiOptions, latch, silverEggMessage),
                    "io.repro.android.message.data.fetchMarkupUrgent.call-silver-egg-api");

            callMessageApi.start();
            callSilverEggMessageApi.start();
        } else {
            // Only the markup thread runs, so a single count-down releases the wait.
            latch = new CountDownLatch(1);

            final Thread callMessageApi = new Thread(
                    getMarkupFetchingProcess(inAppMessage, saveToCache, latch, markupMessage),
                    "io.repro.android.message.data.fetchMarkupUrgent.call-message-api");

            callMessageApi.start();
        }
        
        try {
            // The boolean result of await is ignored: after 1100 ms the method continues with
            // whatever the threads have stored so far, and the threads are not stopped.
            latch.await(1100L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // On interrupt the method returns null without waiting for the fetch threads.
            return null;
        }
        
        // A recommendation message needs both parts, so missing markup or missing recommendation
        // JSON gives null; for other messages silverEggMessage[0] stays null, and the attached
        // value leaves the markup unchanged.
        if (markupMessage[0] == null) {
            return null;
        } else if (SilverEggIntegration.isSilverEggMessage(inAppMessage) && silverEggMessage[0] == null) {
            return null;
        } else {
            // When saveToCache is true, this is the same object the fetch thread put in the memory
            // cache, so the cached entry carries this recommendation too.
            markupMessage[0].mSilverEggMessage = silverEggMessage[0];
            return markupMessage[0];
        }
    }

    /**
     * The lookup and the freshness check run under the store's lock. The cached copy is returned
     * only when it is at least as new as the message; otherwise null tells the caller to download.
     */
    private HtmlMessage getLatestCachedMessageIfExists(InAppMessage inAppMessage) {
        
        synchronized (this) {
            HtmlMessage cachedMessage = getCachedMarkup(inAppMessage);
            if (cachedMessage == null) {
                Log.v("MarkupStore: The message cache data could not be found. Try to download the message. " +
                        "(ID: " + inAppMessage.getId() + ")");

                return null;
            } else if (!cachedMessage.isNewerOrEqualDateTo(inAppMessage)) {
                Log.v("MarkupStore: A cached message was found, but it was not up to date. " +
                        "Try to download the message. (ID: " + inAppMessage.getId() + ")");

                return null;
            } else {
                // 最新画面が取得済み
                return cachedMessage;
            }            
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private Runnable getMarkupFetchingProcess(final InAppMessage inAppMessage, final boolean saveToCache, final CountDownLatch latch, final HtmlMessage[] markupMessage) {
        return new Runnable() {
            @Override
            public void run() {
                // Trial number 0 is used for the urgent fetch; fetchMarkupDelayed numbers its
                // tasks from 1.
                final MarkupFetchTask fetchTask = new MarkupFetchTask(inAppMessage, TaskExecutor.Priority.HIGHEST, 0);
                final Future<HtmlMessage> future = mMarkupExecutor.enqueueTask(fetchTask, TaskExecutor.Priority.HIGHEST);

                try {
                    // A timeout or any other failure leaves markupMessage[0] null, which
                    // fetchMarkupUrgent treats as failure.
                    markupMessage[0] = future.get(MarkupFetchTask.FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    Log.v("MarkupStore: Fetching markup string timed out: " +
                            "(ID: " + inAppMessage.getId() + ")", e);
                } catch (Exception e) {
                    Log.v("MarkupStore: An error occurred while fetching markup string: " +
                            "(ID: " + inAppMessage.getId() + ")", e);
                }

                // Only valid markup is cached, keyed by message ID, and put replaces any older
                // entry for that ID.
                if (markupMessage[0] != null && markupMessage[0].hasValidData() && saveToCache) {
                    mMarkupMemoryCache.put(inAppMessage.getId(), markupMessage[0]);
                    Log.v("MarkupStore: Succeeded to do caching (ID: " + inAppMessage.getId() + ")");
                } else if (saveToCache) {
                    Log.v("MarkupStore: Failed to do caching (ID: " + inAppMessage.getId() + ")");
                }

                // The count-down comes after caching, so a successful result is already in the
                // cache when the waiting caller resumes.
                latch.countDown();
            }
        };
    }

    @SuppressWarnings("WeakerAccess")
    private int getMaxTrialNum() {
        // Refetchable messages get one delayed attempt; otherwise fetchMarkupDelayed queues tasks
        // numbered 1 to 4.
        return mIsInAppMessageRefetchable ? 1 : 4;
    }
    
    private Runnable getSilverEggFetchingProcess(final InAppMessage inAppMessage, final SilverEggIntegration.SilverEggApiOptions silverEggApiOptions, final CountDownLatch latch, final SilverEggMessage[] silverEggMessage) {
        return new Runnable() {

            @Override
            public void run() {
                // The single-pass loop lets each failure break straight to the count-down below.
                do { // dummy for using break in an if statement
                    if (!SilverEggIntegration.isSilverEggMessage(inAppMessage)) break;

                    // Silver Egg recommended info.
                    String silverEggApiUrl = SilverEggIntegration.buildRecommendRequestUrl(inAppMessage, silverEggApiOptions);
                    SilverEggFetchTask recommendTask = new SilverEggFetchTask(inAppMessage, silverEggApiUrl);
                    Future<SilverEggMessage> silverEggFuture = mSilverEggExecutor.enqueueTask(recommendTask, TaskExecutor.Priority.HIGHEST);

                    try {
                        // SilverEggFetchTask returns null for an invalid response, which also
                        // leaves the slot null, so fetchMarkupUrgent returns null.
                        silverEggMessage[0] = silverEggFuture.get(SilverEggFetchTask.FETCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        Log.v("MarkupStore: Fetching Silver Egg recommendation info timeout: " +
                                "(ID: " + inAppMessage.getId() + ")", e);
                        break;
                    } catch (Exception e) {
                        Log.v("MarkupStore: An error occurred while fetching Silver Egg recommendation info: " +
                                "(ID: " + inAppMessage.getId() + ")", e);
                        break;
                    }
                } while (false);

                // Reached on success, timeout and error alike, so the latch is always released.
                latch.countDown();
            }
        };
    }

    /**
     * Cancels the precaching task.
     */
    public void cancelPrecachingTasks() {
        mMarkupExecutor.cancelPrecachingTasks();
    }

    /**
     * Stops all tasks.
     */
    public void clearAllTasks() {
        mMarkupExecutor.removeAllTasks();
        mSilverEggExecutor.removeAllTasks();
    }

    public void fetchMarkupDelayed(InAppMessage message) {
        // Non-HTML messages and recommendation messages are not precached; recommendation messages
        // are fetched only through fetchMarkupUrgent.
        if (!message.isHtmlMessage()) return;
        if (SilverEggIntegration.isSilverEggMessage(message)) return;

        if (getLatestCachedMessageIfExists(message) != null) {
            return;
        }

        // 最新キャッシュが見つからない時のみダウンロードする
        for (int i = 1; i <= getMaxTrialNum(); i++) {
            MarkupFetchTask markupTask = new MarkupFetchTask(message, TaskExecutor.Priority.LOWEST, i);
            mMarkupExecutor.enqueueTask(markupTask, TaskExecutor.Priority.LOWEST);
        }
    }

    private MarkupStore() {
    }

    /**
     * The static synchronized method locks the class, so concurrent first calls still create only
     * one instance.
     */
    public static synchronized MarkupStore getInstance() {
        if (sInstance == null) {
            sInstance = new MarkupStore();
        }

        return sInstance;
    }

    /**
     * Gets the cached message.
     *
     * @param message Message.
     * @return Cached message. NULL if no cached data is found.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public HtmlMessage getCachedMarkup(InAppMessage message) {
        // Only HTML messages are cached, so other kinds return null before the cache is read; a
        // hit through LruCache.get also marks the entry as most recently used.
        if (message.getKind() != InAppMessage.Kind.HTML) return null;

        Log.v("MarkupStore: Try to find cached message from the memory cache. " +
                "(ID: " + message.getId() + ")");

        HtmlMessage cachedMessage = mMarkupMemoryCache.get(message.getId());
        String messageFormat = cachedMessage == null ?
                "MarkupStore: Cached data does not exist in the memory cache. (ID: " :
                "MarkupStore: Cached data finding was successful. (ID: ";
        Log.v(messageFormat + message.getId() + ")");

        return cachedMessage;
    }

    /**
     * Puts the cached message.
     *
     * @param messageId    ID of a message.
     * @param cachedMessage Cached message
     * @return Previous cache data.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public HtmlMessage putCacheData(String messageId, HtmlMessage cachedMessage) {
        // Returns the value previously stored under the ID, or null; adding an eleventh entry
        // evicts the least recently used one.
        return mMarkupMemoryCache.put(messageId, cachedMessage);
    }

    /**
     * Removes markup fetch tasks.
     *
     * @param inAppMessage Message.
     * @param markupFetchTask Markup fetch task.
     */
    public void removeMarkupFetchTasks(InAppMessage inAppMessage,
                                       MarkupFetchTask markupFetchTask) {
        mMarkupExecutor.removeTasks(inAppMessage, markupFetchTask);
    }

    /**
     * Sets whether in-app messages are refetchable. When TRUE, delayed
     * fetching is tried only once. FALSE by default.
     *
     * @param refetchable TRUE when in-app messages are refetchable.
     */
    public void setInAppMessageRefetchable(boolean refetchable) {
        mIsInAppMessageRefetchable = refetchable;
    }

    /**
     * Removes the cached messages that are not in the list or are older
     * than the corresponding message in the list.
     *
     * @param list list of Message object.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void shrinkCache(List<InAppMessage> list) {
        // LruCache.snapshot returns a copy, so removing keys from it leaves the cache untouched;
        // by the end it holds only the IDs to evict.
        Map<String, HtmlMessage> map = mMarkupMemoryCache.snapshot();

        for (InAppMessage msg : list) {
            if (map.containsKey(msg.getId())) {
                HtmlMessage cacheData = map.get(msg.getId());

                // Compares dates between a message in server and the cache data.
                // If the message in server has a newer date than the cache data,
                // the cache is removed.
                try {
                    // Example: cached 10:00 and server 10:00 removes the ID from the copy, so the
                    // entry is kept; server 10:05 leaves it there, so it is evicted. IDs absent
                    // from the list are never removed from the copy and are therefore evicted.
                    if (!cacheData.getUpdatedAtAsDate().before(msg.getUpdatedAtAsDate())) {
                        // Keeps this cache because you do not have newer messages, compared to the cache data.
                        map.remove(msg.getId());
                    }
                } catch (NullPointerException e) {
                    // With a null date the ID stays in the copy and is evicted, provided
                    // assertFailed returns.
                    Assert.assertFailed("MarkupStore: Failed to compare dates. (ID: " + msg.getId() + ")");
                }
            }
        }

        // Eviction runs over the copy in a second pass, so the cache is not changed while the list
        // is being compared.
        for (String messageId : map.keySet()) {
            mMarkupMemoryCache.removeCachedMessage(messageId);
        }
    }

}
