/*
 * Gives interceptor modules static access to network-log sanitizers, the network logging task
 * queue and a lock object, each call forwarding to ServiceLocator.
 */
package ai.belmetor.apm.di

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.sanitization.Sanitizer

/**
 * A public service locator to be used by our interceptors on its sub modules
 * so it can access the sanitizers and APM service locator lock
 */
object InterceptorsServiceLocator {
    // Sanitizer type ids: 1 OkHttp, 2 HttpUrlConnection, 3 gRPC, 4 APM network logger.
    @JvmStatic
    fun getOkHttpSanitizer(): Sanitizer<APMNetworkLog> {
        // Each getter asks ServiceLocator for the sanitizer matching a fixed type id, so these ids
        // must stay in step with the ids ServiceLocator understands.
        return ServiceLocator.getNetworkLogSanitizer(1)
    }

    @JvmStatic
    fun getHttpUrlConnectionSanitizer(): Sanitizer<APMNetworkLog> {
        return ServiceLocator.getNetworkLogSanitizer(2)
    }

    @JvmStatic
    fun getGrpcSanitizer(): Sanitizer<APMNetworkLog> {
        return ServiceLocator.getNetworkLogSanitizer(3)
    }

    @JvmStatic
    fun getApmNetworkLoggerSanitizer(): Sanitizer<APMNetworkLog> {
        return ServiceLocator.getNetworkLogSanitizer(4)
    }

    @JvmStatic
    fun postNetworkLoggingTask(runnable: Runnable) {
        ServiceLocator.postNetworkLoggingTask(runnable)
    }

    /**
     * Hands out the class object itself for callers to synchronize on.
     */
    @JvmStatic
    fun getApmServiceLocatorLock(): Class<ServiceLocator> {
        return ServiceLocator::class.java
    }
}
