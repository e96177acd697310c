/*
 * Stand-in for androidx.emoji.text.EmojiCompat of the legacy androidx.emoji library, which no
 * package registry serves. It has only the members the kit calls. When the app has configured
 * androidx.emoji2's EmojiCompat, the work is handed on to it; otherwise text passes through
 * unchanged (the platform's fonts draw the emoji) and callbacks report success.
 */
package androidx.emoji.text;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EmojiCompat {

    private static final EmojiCompat INSTANCE = new EmojiCompat();

    private EmojiCompat() {
    }

    public static EmojiCompat get() {
        return INSTANCE;
    }

    private static androidx.emoji2.text.EmojiCompat emoji2() {
        return androidx.emoji2.text.EmojiCompat.isConfigured() ? androidx.emoji2.text.EmojiCompat.get() : null;
    }

    /** The text with emoji spans from emoji2 once it has loaded; else the text itself. */
    public CharSequence process(@NonNull CharSequence text) {
        androidx.emoji2.text.EmojiCompat emoji2 = emoji2();
        if (emoji2 != null && emoji2.getLoadState() == androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return emoji2.process(text);
        }
        return text;
    }

    /** Tells the callback on the main thread when emoji processing is ready or has failed. */
    public void registerInitCallback(@NonNull final InitCallback callback) {
        androidx.emoji2.text.EmojiCompat emoji2 = emoji2();
        if (emoji2 == null) {
            new Handler(Looper.getMainLooper()).post(callback::onInitialized);
            return;
        }
        emoji2.registerInitCallback(new androidx.emoji2.text.EmojiCompat.InitCallback() {
            @Override
            public void onInitialized() {
                callback.onInitialized();
            }

            @Override
            public void onFailed(@Nullable Throwable throwable) {
                callback.onFailed(throwable);
            }
        });
    }

    public abstract static class InitCallback {

        public void onInitialized() {
        }

        public void onFailed(@Nullable Throwable throwable) {
        }
    }
}
