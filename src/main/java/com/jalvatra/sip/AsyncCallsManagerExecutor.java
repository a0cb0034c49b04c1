/*
 * Runs SIP call operations asynchronously on background loopers so the caller never blocks on them
 * and operations on the same call run in order. Each public call method looks up or creates a
 * CallHandler keyed by the call's Uri, or by call id for post(int, Runnable). It queues a Message
 * on that handler's own looper, where the matching handleX method of the AbstractSipCallsManager
 * runs and any exception is logged and swallowed. A separate main handler runs Runnables given to
 * post(Runnable) and records its thread for checkIfMainHandlerThread. Call handlers are created
 * only between open() and close(); close quits every looper and forgets all call handlers.
 */
package com.jalvatra.sip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalromex.easicall.util.LooperCreator;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Vector;

public class AsyncCallsManagerExecutor implements IAsyncCallsManagerExecutor {
    private AbstractSipCallsManager mCallsManager;
    /**
     * Searched linearly by requestCallHandler; entries are removed only by close().
     */
    private final Vector<CallHandler> mCallHandlers = new Vector<CallHandler>();
    private final CallsManagerHandler mMainHandler = new CallsManagerHandler();
    /**
     * Starts false, so requestCallHandler returns null and call operations are silently dropped
     * until open().
     */
    private boolean mIsOpened;

    /**
     * Lazily created looper for post(Runnable), shared by all calls rather than tied to one.
     */
    private class CallsManagerHandler {
        private Handler mHandler;
        private Thread mHandlerThread;

        private class InnerHandler extends Handler {
            public InnerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // No what codes are handled; only Runnables posted through post(Runnable) run on
                // this handler.
                super.handleMessage(msg);
                switch (msg.what) {
                // no messages are handled on the main handler
                }
            }
        }

        /**
         * Created on first post; before that mHandlerThread is null, which
         * checkIfMainHandlerThread reports with a warning.
         */
        private synchronized Handler requestHandler() {
            if (mHandler == null) {
                LooperCreator looperCreator = new LooperCreator();
                mHandler = new InnerHandler(looperCreator.getLooper());
                mHandlerThread = looperCreator.getLooperThread();
            }
            return mHandler;
        }

        /**
         * Quitting the looper drops queued work; a later post creates a fresh handler.
         */
        public synchronized void close() {
            if (mHandler != null) {
                mHandler.getLooper().quit();
                mHandler = null;
            }
        }
    }

    /**
     * Per-call worker with its own lazily created looper, so operations for one call run one at a
     * time in queue order. The uri is set when found by Uri, the id when found by id or after a
     * successful makeCall.
     */
    private class CallHandler {
        private Handler mHandler;
        public Uri uri;
        /**
         * Starts as the invalid id and is replaced only when makeCall returns a valid one.
         */
        public int id = mCallsManager.getInvalidCallId();

        private static final int MSG_MAKE_CALL = 1;
        private static final int MSG_END_CALL = 2;
        private static final int MSG_ACCEPT_CALL = 3;
        private static final int MSG_CALL_SET_HOLD = 4;
        private static final int MSG_CALL_SET_VIDEO = 5;
        private static final int MSG_CALL_SEND_DTMF = 6;
        private static final int MSG_CALL_TRANSFER = 7;
        private static final int MSG_CALL_TRANSFER_TO_CALL = 8;

        private class InnerHandler extends Handler {
            public InnerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case MSG_MAKE_CALL: {
                    makeCall(msg);
                    break;
                }
                case MSG_END_CALL: {
                    endCall(msg);
                    break;
                }
                case MSG_ACCEPT_CALL: {
                    acceptCall(msg);
                    break;
                }
                case MSG_CALL_SET_HOLD: {
                    setHold(msg);
                    break;
                }
                case MSG_CALL_SET_VIDEO: {
                    toggleVideo(msg);
                    break;
                }
                case MSG_CALL_SEND_DTMF: {
                    sendDTMF(msg);
                    break;
                }
                case MSG_CALL_TRANSFER: {
                    transferCall(msg);
                    break;
                }
                case MSG_CALL_TRANSFER_TO_CALL: {
                    transferCallToCall(msg);
                    break;
                }
                }
            }
        }

        private synchronized Handler requestHandler() {
            if (mHandler == null) {
                LooperCreator looperCreator = new LooperCreator();
                mHandler = new InnerHandler(looperCreator.getLooper());
            }
            return mHandler;
        }

        public synchronized void close() {
            if (mHandler != null) {
                mHandler.getLooper().quit();
                mHandler = null;
            }
        }

        /**
         * Only pending make-call messages are removed; other queued operations stay.
         */
        public void removeAllPendingMessages() {
            requestHandler().removeMessages(MSG_MAKE_CALL);
        }

        public void scheduleMakeCall(ISipCall call) {
            Handler handler = requestHandler();
            Message msg = handler.obtainMessage(MSG_MAKE_CALL, call);
            handler.sendMessage(msg);
        }

        private void makeCall(Message msg) {
            try {
                ISipCall call = (ISipCall) msg.obj;
                // Recording the returned id lets post(callId, ...) later find this same handler
                // instead of creating another.
                int id = mCallsManager.handleMakeCall(call);
                if (mCallsManager.getInvalidCallId() != id) {
                    this.id = id;
                }
            } catch (Exception e) {
                Log.w("AsyncCallHandler - makeCall: " + e);
                removeAllPendingMessages(); // if there are some make call messages
                                            // we need to remove it now, because we
                                            // know it has not been executed
            }
        }

        public void scheduleEndCall(ISipCall call) {
            Handler handler = requestHandler();
            Message msg = handler.obtainMessage(MSG_END_CALL, call);
            handler.sendMessage(msg);
        }

        private void endCall(Message msg) {
            try {
                ISipCall call = (ISipCall) msg.obj;
                mCallsManager.handleEndCall(call);
            } catch (Exception e) {
                Log.w("AsyncCallHandler - endCall: " + e);
            }
        }

        public void scheduleAcceptCall(ISipCall call, boolean video) {
            Handler handler = requestHandler();
            // The boolean travels in arg1 as 1 or 0 and is decoded in acceptCall.
            Message msg = handler.obtainMessage(MSG_ACCEPT_CALL, video ? 1 : 0, 0, call);
            handler.sendMessage(msg);
        }

        private void acceptCall(Message msg) {
            try {
                ISipCall call = (ISipCall) msg.obj;
                boolean video = msg.arg1 == 1;
                mCallsManager.handleAcceptCall(call, video);
            } catch (Exception e) {
                Log.w("AsyncCallHandler - acceptCall: " + e);
            }
        }

        public void scheduleSetHold(ISipCall call, boolean hold) {
            Handler handler = requestHandler();
            Message msg = handler.obtainMessage(MSG_CALL_SET_HOLD, hold ? 1 : 0, 0, call);
            handler.sendMessage(msg);
        }

        private void setHold(Message msg) {
            try {
                ISipCall call = (ISipCall) msg.obj;
                boolean hold = msg.arg1 == 1;
                mCallsManager.handleSetCallHold(call, hold);
            } catch (Exception e) {
                Log.w("AsyncCallHandler - setCallHold: " + e);
            }
        }

        public void scheduleToggleVideoStream(ISipCall call) {
            Handler handler = requestHandler();
            Message msg = handler.obtainMessage(MSG_CALL_SET_VIDEO, call);
            handler.sendMessage(msg);
        }

        private void toggleVideo(Message msg) {
            try {
                ISipCall call = (ISipCall) msg.obj;
                mCallsManager.handleToggleCallVideoStream(call);
            } catch (Exception e) {
                Log.w("AsyncCallHandler - setVideo: " + e);
            }
        }

        public void scheduleSendDTMF(ISipCall call, String digits) {
            Handler handler = requestHandler();
            // obtainMessage carries one object, so call and digits are packed in order and
            // unpacked by index in sendDTMF.
            Object args[] = new Object[2];
            args[0] = call;
            args[1] = digits;
            Message msg = handler.obtainMessage(MSG_CALL_SEND_DTMF, args);
            handler.sendMessage(msg);
        }

        private void sendDTMF(Message msg) {
            try {
                Object args[] = (Object[]) msg.obj;
                ISipCall call = (ISipCall) args[0];
                String digits = (String) args[1];
                mCallsManager.handleSendDTMF(call, digits);
            } catch (Exception e) {
                Log.w("AsyncCallHandler - sendDTMF: " + e);
            }
        }

        public void scheduleTransferCall(ISipCall call, SipUri uri) {
            Handler handler = requestHandler();
            Object args[] = new Object[2];
            args[0] = call;
            args[1] = uri;
            Message msg = handler.obtainMessage(MSG_CALL_TRANSFER, args);
            handler.sendMessage(msg);
        }

        private void transferCall(Message msg) {
            try {
                Object args[] = (Object[]) msg.obj;
                ISipCall call = (ISipCall) args[0];
                SipUri uri = (SipUri) args[1];
                mCallsManager.handleTransferCall(call, uri);
            } catch (Exception e) {
                Log.w("AsyncCallHandler - handleTransferCall: " + e);
            }
        }

        /**
         * The Runnable runs on this call's looper after any operations already queued for it.
         */
        public void schedule(Runnable runnable) {
            Handler handler = requestHandler();
            handler.post(runnable);
        }

        public void scheduleTransferCall(ISipCall call1, ISipCall call2) {
            Handler handler = requestHandler();
            Object args[] = new Object[2];
            args[0] = call1;
            args[1] = call2;
            Message msg = handler.obtainMessage(MSG_CALL_TRANSFER_TO_CALL, args);
            handler.sendMessage(msg);
        }

        private void transferCallToCall(Message msg) {
            try {
                Object args[] = (Object[]) msg.obj;
                ISipCall call1 = (ISipCall) args[0];
                ISipCall call2 = (ISipCall) args[1];
                mCallsManager.handleTransferCall(call1, call2);
            } catch (Exception e) {
                Log.w("AsyncCallHandler - handleTransferCall: " + e);
            }
        }
    }

    public AsyncCallsManagerExecutor(AbstractSipCallsManager callsManager) {
        mCallsManager = callsManager;
    }

    @Override
    public void checkIfMainHandlerThread(String codePoint) {
        // Reads the thread recorded when the main handler was first created.
        Thread handlerThread = mMainHandler.mHandlerThread;
        if (handlerThread == null) {
            Log.w("AsyncCallsManagerExecutor main handler thread not yet created");
        } else {
            // A mismatch is only logged; the caller continues either way.
            if (Thread.currentThread().equals(handlerThread) == false) {
                Log.e("AsyncCallsManagerExecutor NOT A MAIN HANDLER THREAD code: " + codePoint);
            }
        }
    }

    @Override
    public synchronized void makeCall(ISipCall call) {
        CallHandler callHandler = requestCallHandler(call.getUri());
        if (callHandler != null) callHandler.scheduleMakeCall(call);
    }

    @Override
    public synchronized void endCall(ISipCall call) {
        CallHandler callHandler = requestCallHandler(call.getUri());
        if (callHandler != null) callHandler.scheduleEndCall(call);
    }

    @Override
    public synchronized void acceptCall(ISipCall call, boolean video) {
        CallHandler callHandler = requestCallHandler(call.getUri());
        if (callHandler != null) callHandler.scheduleAcceptCall(call, video);
    }

    @Override
    public synchronized void setCallHold(ISipCall call, boolean hold) {
        CallHandler callHandler = requestCallHandler(call.getUri());
        if (callHandler != null) callHandler.scheduleSetHold(call, hold);
    }

    @Override
    public synchronized void toggleVideoStream(ISipCall call) {
        CallHandler callHandler = requestCallHandler(call.getUri());
        if (callHandler != null) callHandler.scheduleToggleVideoStream(call);
    }

    @Override
    public void sendDTMF(ISipCall call, String digits) {
        CallHandler callHandler = requestCallHandler(call.getUri());
        if (callHandler != null) callHandler.scheduleSendDTMF(call, digits);
    }

    @Override
    public void transferCall(ISipCall call, SipUri uri) {
        CallHandler callHandler = requestCallHandler(call.getUri());
        if (callHandler != null) callHandler.scheduleTransferCall(call, uri);
    }

    @Override
    public void transferCall(ISipCall call1, ISipCall call2) {
        // The transfer is queued on call1's handler, so it waits behind call1's earlier
        // operations.
        CallHandler callHandler = requestCallHandler(call1.getUri());
        if (callHandler != null) callHandler.scheduleTransferCall(call1, call2);
    }

    @Override
    public synchronized void post(int callId, Runnable runnable) {
        CallHandler callHandler = requestCallHandler(callId);
        if (callHandler != null) callHandler.schedule(runnable);
    }

    /**
     * Handlers created by id have a null uri and never match here, because uri.equals(null) is
     * false.
     */
    private synchronized CallHandler requestCallHandler(Uri uri) {
        CallHandler worker = null;  
        if (mIsOpened) {
            synchronized (mCallHandlers) {
                for (CallHandler w : mCallHandlers) {
                    if (uri.equals(w.uri)) {
                        worker = w;
                        break;
                    }
                }
                if (worker == null) {
                    worker = new CallHandler();
                    worker.uri = uri;
                    mCallHandlers.add(worker);
                }
            }
        }
        return worker;
    }

    /**
     * A handler found by Uri keeps the invalid id until makeCall succeeds, so posting with the
     * real id before then creates a second handler; posting with the invalid id matches the first
     * handler still holding it.
     */
    private synchronized CallHandler requestCallHandler(int callId) {
        CallHandler worker = null;
        if (mIsOpened) {
            synchronized (mCallHandlers) {
                for (CallHandler w : mCallHandlers) {
                    if (w.id == callId) {
                        worker = w;
                        break;
                    }
                }
                if (worker == null) {
                    worker = new CallHandler();
                    worker.id = callId;
                    mCallHandlers.add(worker);
                }
            }
        }
        return worker;
    }

    @Override
    public synchronized void open() {
        mIsOpened = true;
    }

    @Override
    public synchronized void close() {
        // Both methods synchronize on this, so no handler lookup can interleave with closing.
        // Quitting each looper discards its queued, unprocessed messages.
        mIsOpened = false;
        mMainHandler.close();
        synchronized (mCallHandlers) {
            for (CallHandler callHandler : mCallHandlers) {
                callHandler.close();
            }
            mCallHandlers.clear();
        }
    }

    @Override
    public void post(Runnable runnable) {
        // Does not check mIsOpened, so it still runs work, creating the main handler if needed,
        // while the executor is closed.
        mMainHandler.requestHandler().post(runnable);
    }
}
