/*
 * Routes content an input method commits, such as an image URI, to a receiving view rather than
 * only to the wrapped connection. commitContent requests read permission when the flags ask for
 * it, builds a ClipData and a content-info builder, and hands the result to
 * ContentCommitter.receiveContent with the callback's host view.
 */
package app.ui;

import compat.TaggedWrapper;

import content.ContentCommitter;
import content.ContentInfoBuilder;
import content.LegacyContentInfoBuilder;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import widget.ContentReceiverView;

public final class ContentInputConnection extends InputConnectionWrapper {
    /**
     * Its host is cast to ContentReceiverView in commitContent, so the callback must be built
     * around that view.
     */
    public final AppCallbacks callback;
    public ContentInputConnection(InputConnection ic, AppCallbacks callback) {
        super(ic, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        TaggedWrapper inputContentInfoCompat = inputContentInfo == null ? null : new TaggedWrapper(new TaggedWrapper(inputContentInfo, 5), 6);
        Bundle bundle = opts;
        if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((InputContentInfo) ((TaggedWrapper) inputContentInfoCompat.value).value).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                // If the permission request throws, the original arguments go straight to the
                // wrapped connection and the view never sees the content.
                return super.commitContent(inputContentInfo, flags, opts);
            }
            InputContentInfo unwrappedInfo = (InputContentInfo) ((TaggedWrapper) inputContentInfoCompat.value).value;
            // Copying the bundle leaves the caller's opts unchanged while the content info is
            // added as an extra.
            Bundle extras = bundle == null ? new Bundle() : new Bundle(bundle);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", unwrappedInfo);
            bundle = extras;
        }
        ClipData clip = new ClipData(((InputContentInfo) ((TaggedWrapper) inputContentInfoCompat.value).value).getDescription(), new ClipData.Item(((InputContentInfo) ((TaggedWrapper) inputContentInfoCompat.value).value).getContentUri()));
        TaggedWrapper innerWrapper = (TaggedWrapper) inputContentInfoCompat.value;
        ContentInfoBuilder builder;
        // From Android 12 (S) a TaggedWrapper around the clip serves as the builder; older
        // versions fill a LegacyContentInfoBuilder's fields directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder = new TaggedWrapper(clip, 2);
        } else {
            LegacyContentInfoBuilder legacyBuilder = new LegacyContentInfoBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clip;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(((InputContentInfo) innerWrapper.value).getLinkUri());
        builder.setExtras(bundle);
        // A null result means the view consumed the content
        if (ContentCommitter.receiveContent((ContentReceiverView) callback.host, builder.build()) == null) {
            return true;
        }
        // Unconsumed content goes on with the original opts, not the bundle that carries the added
        // extra.
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
