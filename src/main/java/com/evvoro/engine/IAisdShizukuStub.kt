/*
 * Carries calls to the seven IAisdShizuku operations across a binder boundary. A caller gets an
 * IAisdShizuku from asInterface: inside the same process this is the stub subclass itself, and
 * otherwise it is a Proxy that packs the interface token and arguments into a Parcel and calls
 * transact with a numeric code. On the serving side, onTransact checks the token, reads the
 * arguments in the same order, calls the abstract method a subclass implements and writes a
 * no-exception marker before the result. The proxy and stub must agree on DESCRIPTOR, the codes
 * and the argument order, so any change must be made in both together.
 */
package com.evvoro.engine

/**
 * Hand-written binder stub and proxy for [IAisdShizuku].
 *
 * Transaction codes (must match what the binder client sends):
 *  - TRANSACTION 1 = forceStop
 *  - TRANSACTION 2 = getAppOps
 *  - TRANSACTION 3 = destroy
 *  - TRANSACTION 4 = freezeApp
 *  - TRANSACTION 5 = unfreezeApp
 *  - TRANSACTION 6 = blockOverlay
 *  - TRANSACTION 7 = listFrozenApps
 */
abstract class IAisdShizukuStub : android.os.Binder(), IAisdShizuku {

    /**
     * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface hand it
     * straight to callers in the same process.
     */
    init {
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): android.os.IBinder = this

    /**
     * Every handled code returns true after writing its reply, and reply is null-checked because a
     * one-way call carries no reply parcel.
     */
    override fun onTransact(code: Int, data: android.os.Parcel, reply: android.os.Parcel?, flags: Int): Boolean {
        when (code) {
            TRANSACTION_forceStop -> {
                // enforceInterface consumes the token written by writeInterfaceToken and throws if
                // the descriptor differs, so it must run before any argument is read.
                data.enforceInterface(DESCRIPTOR)
                // A null package string becomes an empty string, because the interface parameters
                // are non-null.
                val pkg = data.readString() ?: ""
                val result = forceStop(pkg)
                reply?.writeNoException()
                // Booleans travel as ints, and the proxy treats only 1 as true, so this must write
                // exactly 1 or 0.
                reply?.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_getAppOps -> {
                data.enforceInterface(DESCRIPTOR)
                val pkg = data.readString() ?: ""
                val result = getAppOps(pkg)
                reply?.writeNoException()
                reply?.writeString(result)
                return true
            }
            TRANSACTION_destroy -> {
                data.enforceInterface(DESCRIPTOR)
                destroy()
                reply?.writeNoException()
                return true
            }
            TRANSACTION_freezeApp -> {
                data.enforceInterface(DESCRIPTOR)
                val pkg = data.readString() ?: ""
                val result = freezeApp(pkg)
                reply?.writeNoException()
                reply?.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_unfreezeApp -> {
                data.enforceInterface(DESCRIPTOR)
                val pkg = data.readString() ?: ""
                val result = unfreezeApp(pkg)
                reply?.writeNoException()
                reply?.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_blockOverlay -> {
                data.enforceInterface(DESCRIPTOR)
                val pkg = data.readString() ?: ""
                // On input, any nonzero int counts as blocked, which is looser than the proxy's ==
                // 1 check on results.
                val block = data.readInt() != 0
                val result = blockOverlay(pkg, block)
                reply?.writeNoException()
                reply?.writeInt(if (result) 1 else 0)
                return true
            }
            TRANSACTION_listFrozenApps -> {
                data.enforceInterface(DESCRIPTOR)
                val result = listFrozenApps()
                reply?.writeNoException()
                reply?.writeString(result)
                return true
            }
            // Answers the descriptor query and reads no token, because this transaction arrives
            // without one.
            android.os.IBinder.INTERFACE_TRANSACTION -> {
                reply?.writeString(DESCRIPTOR)
                return true
            }
        }
        // Unknown codes go to Binder's default handling, which returns false for codes it does not
        // recognize.
        return super.onTransact(code, data, reply, flags)
    }

    companion object {
        const val DESCRIPTOR = "com.evvoro.engine.IAisdShizuku"
        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one in the order of the class comment,
         * and any client built against these numbers must use the same ones.
         */
        const val TRANSACTION_forceStop = android.os.IBinder.FIRST_CALL_TRANSACTION
        const val TRANSACTION_getAppOps = android.os.IBinder.FIRST_CALL_TRANSACTION + 1
        const val TRANSACTION_destroy = android.os.IBinder.FIRST_CALL_TRANSACTION + 2
        const val TRANSACTION_freezeApp = android.os.IBinder.FIRST_CALL_TRANSACTION + 3
        const val TRANSACTION_unfreezeApp = android.os.IBinder.FIRST_CALL_TRANSACTION + 4
        const val TRANSACTION_blockOverlay = android.os.IBinder.FIRST_CALL_TRANSACTION + 5
        const val TRANSACTION_listFrozenApps = android.os.IBinder.FIRST_CALL_TRANSACTION + 6

        /** Returns the local interface if present, otherwise a proxy for the remote binder. */
        fun asInterface(binder: android.os.IBinder?): IAisdShizuku? {
            if (binder == null) return null
            // This returns the object attached in init only when binder is local; for a remote
            // binder it returns null and a Proxy is built instead.
            val iinterface = binder.queryLocalInterface(DESCRIPTOR)
            if (iinterface is IAisdShizuku) return iinterface
            return Proxy(binder)
        }
    }

    /** Standard AIDL proxy — calls transact() over the binder. */
    private class Proxy(private val remote: android.os.IBinder) : IAisdShizuku {
        override fun asBinder(): android.os.IBinder = remote

        override fun forceStop(packageName: String): Boolean {
            val data = android.os.Parcel.obtain()
            val reply = android.os.Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                data.writeString(packageName)
                remote.transact(TRANSACTION_forceStop, data, reply, 0)
                // readException rethrows an exception that the server wrote in place of
                // writeNoException, so it must come before the result is read.
                reply.readException()
                return reply.readInt() == 1
            } finally {
                data.recycle()
                reply.recycle()
            }
        }

        override fun getAppOps(packageName: String): String {
            val data = android.os.Parcel.obtain()
            val reply = android.os.Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                data.writeString(packageName)
                remote.transact(TRANSACTION_getAppOps, data, reply, 0)
                reply.readException()
                // A null reply string is returned as an empty string, which mirrors the stub's
                // handling of null arguments.
                return reply.readString() ?: ""
            } finally {
                data.recycle()
                reply.recycle()
            }
        }

        override fun destroy() {
            val data = android.os.Parcel.obtain()
            val reply = android.os.Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                remote.transact(TRANSACTION_destroy, data, reply, 0)
                // Only the exception marker is read here, since the stub writes nothing after it
                // for destroy.
                reply.readException()
            } finally { data.recycle(); reply.recycle() }
        }

        override fun freezeApp(packageName: String): Boolean {
            // freezeApp and unfreezeApp share one helper because both send a single string and
            // receive a boolean.
            return singleStringCall(TRANSACTION_freezeApp, packageName)
        }

        override fun unfreezeApp(packageName: String): Boolean {
            return singleStringCall(TRANSACTION_unfreezeApp, packageName)
        }

        override fun blockOverlay(packageName: String, blocked: Boolean): Boolean {
            val data = android.os.Parcel.obtain(); val reply = android.os.Parcel.obtain()
            // The package is written before the flag, in the order the stub reads them.
            try { data.writeInterfaceToken(DESCRIPTOR); data.writeString(packageName); data.writeInt(if (blocked) 1 else 0)
                remote.transact(TRANSACTION_blockOverlay, data, reply, 0); reply.readException(); return reply.readInt() == 1 }
            finally { data.recycle(); reply.recycle() }
        }

        override fun listFrozenApps(): String {
            val data = android.os.Parcel.obtain(); val reply = android.os.Parcel.obtain()
            try { data.writeInterfaceToken(DESCRIPTOR)
                remote.transact(TRANSACTION_listFrozenApps, data, reply, 0); reply.readException(); return reply.readString() ?: "" }
            finally { data.recycle(); reply.recycle() }
        }

        /**
         * Sends the token and one string under the given code, then reads the int result; the
         * finally block recycles both parcels even when transact or readException throws.
         */
        private fun singleStringCall(code: Int, arg: String): Boolean {
            val data = android.os.Parcel.obtain(); val reply = android.os.Parcel.obtain()
            try { data.writeInterfaceToken(DESCRIPTOR); data.writeString(arg)
                remote.transact(code, data, reply, 0); reply.readException(); return reply.readInt() == 1 }
            finally { data.recycle(); reply.recycle() }
        }
    }
}
