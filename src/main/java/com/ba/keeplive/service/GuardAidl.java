/*
 * Defines a Binder IPC contract with a single call, wakeUp, which carries two strings and an int.
 * Stub is the receiving side. It registers itself under DESCRIPTOR, so asInterface hands back the
 * local object directly when caller and receiver share a process. Otherwise asInterface wraps the
 * IBinder in Proxy, which writes the arguments into a Parcel in a fixed order and sends
 * transaction code 1. onTransact reads them back in that same order, so both sides must change
 * together. Default is a no-op implementation that can be installed once as the fallback Proxy
 * uses.
 */
package com.ba.keeplive.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GuardAidl extends IInterface {
    void wakeUp(String title, String discription, int iconRes) throws RemoteException;

    public static abstract class Stub extends Binder implements GuardAidl {
        private static final String DESCRIPTOR = "com.ba.keeplive.service.GuardAidl";
        static final int TRANSACTION_wakeUp = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GuardAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached in the constructor only when the
            // binder lives in this process; a remote binder yields null and gets wrapped in a
            // Proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof GuardAidl)) {
                return new Proxy(obj);
            }
            return (GuardAidl) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_wakeUp) {
                // INTERFACE_TRANSACTION is answered by writing the descriptor back, and any other
                // unknown code is left to Binder's default handling.
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // enforceInterface checks the token written by writeInterfaceToken in Proxy, and the
            // reads must follow the write order exactly: title, description, then icon.
            data.enforceInterface(DESCRIPTOR);
            wakeUp(data.readString(), data.readString(), data.readInt());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements GuardAidl {
            public static GuardAidl sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void wakeUp(String title, String discription, int iconRes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(title);
                    _data.writeString(discription);
                    _data.writeInt(iconRes);
                    // The default implementation is used only when transact returns false and one
                    // was set; in every other case readException rethrows any exception the remote
                    // side wrote.
                    if (this.mRemote.transact(Stub.TRANSACTION_wakeUp, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().wakeUp(title, discription, iconRes);
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(GuardAidl impl) {
            // The setter is one-shot: once an impl is stored, any later call throws, even with
            // null, while a null first call stores nothing and returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static GuardAidl getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * A no-op implementation whose asBinder returns null, so it has no Binder to pass across
     * processes.
     */
    public static class Default implements GuardAidl {
        @Override
        public void wakeUp(String title, String discription, int iconRes) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
