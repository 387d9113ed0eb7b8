/*
 * Defines the Binder callback through which the core service pushes event frames and method
 * results back to a client. A Stub subclass on the receiving side decodes incoming transactions
 * into onEvent and onResult. Proxy, which asInterface returns for a remote binder, writes the
 * interface token and arguments into a Parcel and sends them one-way. Both sides must agree on the
 * descriptor string and on the two transaction codes.
 */
package com.renlavex.singbox_flutter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 核心常驻进程 → app 侧 的 callback（[ICoreService] 的镜像）。
 *
 * 两条出口：
 * - [onEvent]：结构化事件；
 * - [onResult]：异步 method 的结果回程。
 *
 * 语义：均为 `oneway`——回程不阻塞常驻核进程。
 */
public interface ICoreCallback extends IInterface {
    String DESCRIPTOR = "com.renlavex.singbox_flutter.ICoreCallback";

    /** 结构化事件帧。 */
    void onEvent(String event) throws RemoteException;

    /** method 结果回程：`bodyJson` 为 `{"v":...}` 信封。 */
    void onResult(long id, String bodyJson) throws RemoteException;

    abstract class Stub extends Binder implements ICoreCallback {
        /**
         * onResult is +0 and onEvent is +1; a peer using another numbering would route frames to
         * the wrong method.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // attachInterface lets queryLocalInterface find this object, so a same-process caller
            // gets it directly through asInterface.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICoreCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process binder returns the local object, so calls skip marshalling; otherwise
            // a Proxy wraps the remote binder.
            if (iin instanceof ICoreCallback) return (ICoreCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface checks the token that Proxy writes first, so a parcel meant for
                // another interface is rejected before any field is read.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onResult:
                    // Fields are read in the order Proxy wrote them: the long id first, then the
                    // JSON string.
                    onResult(data.readLong(), data.readString());
                    return true;
                case TRANSACTION_onEvent:
                    onEvent(data.readString());
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements ICoreCallback {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(long id, String bodyJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeString(bodyJson);
                    // FLAG_ONEWAY with a null reply parcel means transact returns without waiting
                    // for the client to handle the call.
                    mRemote.transact(TRANSACTION_onResult, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onEvent(String event) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(event);
                    mRemote.transact(TRANSACTION_onEvent, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * asBinder returns null and both callbacks do nothing.
     */
    class Default implements ICoreCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onEvent(String event) {}

        @Override
        public void onResult(long id, String bodyJson) {}
    }
}
