/*
 * Tasks that read from the database or load an image off the UI thread and deliver the result on
 * it. They share SmartAsyncTask, which finishes a receiver's pending result once the task posts,
 * so a receiver that went asynchronous stays alive until the work is done.
 */
package com.solletia.util;

import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.solletia.mmessanger.AppContext;
import com.solletia.model.Message;

import java.lang.ref.WeakReference;

public class AsyncTaskUtil {

    // finishes the broadcast's pending result, when it has one, after onPostExecute
    public abstract static class SmartAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public interface OnPostExecuteCallback<T> {
            void onPostExecute(T result);
        }

        private final BroadcastReceiver.PendingResult pendingResult;

        protected SmartAsyncTask(BroadcastReceiver.PendingResult pendingResult) {
            this.pendingResult = pendingResult;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Null when the task was not started from a receiver; a pending result must be
            // finished exactly once.
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }

    // param: the image name, none = the customer logo
    public static class SetWatermarkBackgroundTask extends SmartAsyncTask<String, Void, Drawable> {

        /**
         * Weak, so a task that outlives its screen does not hold the view. The image is then
         * discarded, but the pending result is still finished.
         */
        private final WeakReference<ImageView> imageViewRef;

        public SetWatermarkBackgroundTask(ImageView imageView) {
            this(imageView, null);
        }

        public SetWatermarkBackgroundTask(ImageView imageView, BroadcastReceiver.PendingResult pendingResult) {
            super(pendingResult);
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Drawable doInBackground(String... imageNames) {
            // With no argument, loads the name that the TCP manager's LOGO handling stored as
            // customerLogo.
            String imageName = imageNames.length > 0 ? imageNames[0] : DbUtil.getDbUtil().getStringConfig("customerLogo");
            return Util.getDrawableByName(AppContext.getAppContext(), imageName);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
            // Called last, so the broadcast is finished only after the view has its image.
            super.onPostExecute(drawable);
        }
    }

    public static class GetMessageTask extends SmartAsyncTask<Long, Void, Message> {

        private final OnPostExecuteCallback<Message> callback;
        /**
         * False, the default, looks the id up as a device message id; true looks it up as a server
         * id. Set it before execute, because doInBackground reads it on the worker thread.
         */
        private boolean usingServerMessageID;

        public GetMessageTask(OnPostExecuteCallback<Message> callback, BroadcastReceiver.PendingResult pendingResult) {
            super(pendingResult);
            this.callback = callback;
        }

        public void setUsingServerMessageID(boolean usingServerMessageID) {
            this.usingServerMessageID = usingServerMessageID;
        }

        @Override
        protected Message doInBackground(Long... ids) {
            return usingServerMessageID ? DbUtil.getDbUtil().getMessageByServerID(ids[0])
                    : DbUtil.getDbUtil().getMessage(ids[0]);
        }

        @Override
        protected void onPostExecute(Message message) {
            // Runs before the pending result is finished, so the receiver stays alive while the
            // callback works.
            callback.onPostExecute(message);
            super.onPostExecute(message);
        }
    }
}
