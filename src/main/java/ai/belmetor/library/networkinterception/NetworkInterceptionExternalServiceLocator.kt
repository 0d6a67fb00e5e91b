package ai.belmetor.library.networkinterception

import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.dispatch.NetworkLogDispatcher
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiverRegistry
import java.io.InputStream

/**
 * Service locator exposing the shared network-interception declarations.
 */
object NetworkInterceptionExternalServiceLocator {
    /**
     * Each getter calls its ServiceLocator function anew on every access and keeps no copy of its
     * own. Whether callers share an instance is therefore decided by ServiceLocator.
     */
    @JvmStatic
    val configurationProvider: IBGNetworkInterceptionConfigurationProvider
        get() = ServiceLocator.configurationProvider()

    @JvmStatic
    val networkLogReceiverRegistry: NetworkLogReceiverRegistry
        get() = ServiceLocator.networkLogReceiverRegistry()

    @JvmStatic
    val networkLogDispatcher: NetworkLogDispatcher
        get() = ServiceLocator.networkLogDispatcher()

    /**
     * This gives out a Provider rather than a listener, so each caller obtains the
     * NetworkLogListener through that Provider.
     */
    @JvmStatic
    val manualSanitizerListenerProvider: Provider<NetworkLogListener>
        get() = ServiceLocator.manualSanitizerListenerProvider()

    @JvmStatic
    val networkLogProcessor: NetworkLogProcessor
        get() = ServiceLocator.getNetworkLogProcessor()

    /**
     * The OkHttp delegate works on InputStream request and response bodies.
     */
    @JvmStatic
    internal val okHttpDelegateProvider: Provider<NetworkInterceptorDelegate<InputStream, InputStream>>
        get() = ServiceLocator.getOkHttpDelegateProvider()

    /**
     * The gRPC delegate is typed on Any for both sides, so callers pass and receive untyped
     * message objects.
     */
    @JvmStatic
    internal val grpcDelegateProvider: Provider<NetworkInterceptorDelegate<Any, Any>>
        get() = ServiceLocator.getGrpcDelegateProvider()
}
