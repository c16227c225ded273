/*
 * Builds and caches the single signal transport for the process. It wires the transport to a local
 * iplink connection, a store client, secure storage and the mapping read from a raw resource. The
 * first call fixes every setting, and later calls return the cached instance and ignore their
 * arguments. The two shorter overloads only supply defaults and leave secure storage
 * uninitialized.
 */
package com.gardatix.signal_transport;

import android.content.Context;
import android.util.Log;

import com.gardatix.cip.ConnectionMgrIplink;
import com.gardatix.cresstore.CresStoreClientInterface;
import com.gardatix.cresstore.CresStoreLibraryNotFoundException;
import com.gardatix.cresstore.CresStoreManager;
import com.gardatix.cresstoreredis.CresStoreException;
import com.gardatix.secure_storage.SecureStorageClientInterface;
import com.gardatix.secure_storage.SecureStorageLibraryNotFoundException;
import com.gardatix.secure_storage.SecureStorageManager;

import java.io.IOException;

public class SignalTransportFactory {
    private SignalTransportFactory() {
    }

    private static final String TAG = SignalTransportFactory.class.getCanonicalName();
    /**
     * Assigned as soon as the transport object is constructed, before its init and connect steps
     * run, so an exception from a later step still leaves it cached.
     */
    private static SignalTransport mSignalTransport;

    /**
     * Creates the shared signal transport on first call and returns it.
     *
     * @param androidContext       pass activity or app context
     * @param port                 port of iplink server
     * @param doLog                enables logging
     * @param initSecureRetriever  initializes secure storage access
     * @param iplinkFlag           passed to the iplink connection manager init
     * @throws CresStoreLibraryNotFoundException
     * @throws SecureStorageLibraryNotFoundException
     */
    public static SignalTransportInterface createSignalTransport(final Context androidContext, int port, boolean doLog,boolean initSecureRetriever,boolean iplinkFlag) throws CresStoreLibraryNotFoundException, SecureStorageLibraryNotFoundException {
        if (mSignalTransport == null) {
            // The connection manager and store client are initialized before the transport is
            // built around them.
            ConnectionMgrIplink connectionMgrIplink = new ConnectionMgrIplink();
            connectionMgrIplink.init(iplinkFlag);

            CresStoreClientInterface cresStoreClientInterface = new CresStoreManager();
            cresStoreClientInterface.init();

            SecureStorageClientInterface secureStorageManager = new SecureStorageManager(androidContext);
            SignalMappingProviderInterface signalMappingFileProvider = new SignalMappingProviderFromResource(androidContext);
            mSignalTransport = new SignalTransport(signalMappingFileProvider, connectionMgrIplink, cresStoreClientInterface, secureStorageManager);

            mSignalTransport.enableLogging(doLog);
            // An IOException from init is only logged. Setup goes on, and the transport is still
            // connected and returned.
            try {
                mSignalTransport.init();
            } catch (IOException e) {
                Log.e(TAG, "Signal Transport init error",e);
            }
            // Connects only after the transport is constructed and initialized, and always to the
            // loopback address on the given port.
            connectionMgrIplink.connect("127.0.0.1", port);
            try {
                cresStoreClientInterface.subscribe(CresStoreManager.CRESTORE_DEFAULT_FILTER);
            } catch (CresStoreException e) {
                Log.e(TAG, "Subscribing to default filter failed", e);
            }
            // Secure storage is constructed in every case but initialized only on request.
            if (initSecureRetriever){
                secureStorageManager.init();
            }
        }
        return mSignalTransport;
    }

    /**
     * @param androidContext       pass activity or app context
     * @param port                 port of iplink server
     * @param doLog                enables logging
     * @throws CresStoreLibraryNotFoundException
     */
    public static SignalTransportInterface createSignalTransport(final Context androidContext, int port, boolean doLog) throws CresStoreLibraryNotFoundException {
        try {
            // Defaults: secure storage is not initialized, and the iplink flag is true.
            return createSignalTransport(androidContext, port, doLog, false, true);
        }catch (SecureStorageLibraryNotFoundException secureStorageLibraryNotFoundException){
            Log.e(TAG,"SecureStorage Library Not Found",secureStorageLibraryNotFoundException);
        }
        // Reached only when the secure storage library is missing. Returns the shared field, which
        // is null if the exception came before the transport was assigned.
        return mSignalTransport;
    }

    public static SignalTransportInterface createSignalTransport(final Context androidContext) throws CresStoreLibraryNotFoundException {
        // Uses the connection manager's default port and no logging.
        return createSignalTransport(androidContext, ConnectionMgrIplink.DEFAULT_IPLINK_PORT, false);
    }
}
