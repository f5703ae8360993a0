/*
 * An Android Handler that keeps one static list of registered handlers, shared by every instance,
 * and copies each outgoing message to all of them. addSelf and removeSelf change membership under
 * a lock on that list, and clear empties it. sendMsg and sendProcessMsg iterate the list under the
 * same lock. A handler must be registered before sending to receive the message.
 */
package cn.cw.app.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

public class BaseHandler extends Handler {

    protected Context context;
    private static final List<Handler> handlers = new Vector<>();

    public BaseHandler() {

    }

    public BaseHandler(Context context) {
        this.context = context;
    }

    public void addSelf(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public boolean removeSelf(Handler handler) {
        synchronized (handlers) {
            // remove returns false when the handler was never registered.
            if (handlers.size() > 0) {
                return handlers.remove(handler);
            }
            return false;
        }
    }

    public void sendMsg(Message msg) {
        if (handlers.size() > 0) {
            Message handleMessage = Message.obtain();
            synchronized (handlers) {
                for (Handler mHandler : handlers) {
                    // Only what and obj are copied here, so arg1, arg2 and the data bundle never
                    // reach the receivers.
                    handleMessage.what = msg.what;
                    handleMessage.obj = msg.obj;
                    mHandler.sendMessage(handleMessage);
                    handleMessage = mHandler.obtainMessage();
                }
            }
        }
    }

    public void sendProcessMsg(Message msg) {
        if (handlers.size() > 0) {
            synchronized (handlers) {
                for (Handler mHandler : handlers) {
                    // Message.obtain(msg) gives each handler its own full copy, including the arg
                    // fields and data.
                    mHandler.sendMessage(Message.obtain(msg));
                }
            }
        }
    }

    public void clear() {
        synchronized (handlers) {
            handlers.clear();
        }
    }
}
