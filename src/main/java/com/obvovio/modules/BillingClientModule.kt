/*
 * A React Native module that exposes Google Play Billing to JavaScript. Each React method reads a
 * JS map into billing parameters, calls the shared, lazily built BillingClient, and resolves its
 * promise with plain maps made by the private ToJS helpers. Purchase results and service
 * disconnections arrive outside any promise, so they go out as the device events purchasesUpdated
 * and billingServiceDisconnected. The client needs startConnection to finish before queries,
 * launches or acknowledgments can work, and its connection is ended when the bridge is destroyed.
 */
package com.obvovio.modules

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.DeviceEventManagerModule

class BillingClientModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), PurchasesUpdatedListener {

    /**
     * Built on first use and registered with this module as its PurchasesUpdatedListener, so the
     * outcome of a purchase started by launchBillingFlow comes back through onPurchasesUpdated
     * rather than through a promise.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(reactContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Looked up on first emit; both device events this module sends go through it.
     */
    private val eventEmitter by lazy {
        reactContext.getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                )
    }

    override fun getName() = "BillingClient"

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on the module when
     * JS subscribes; events are emitted whatever the subscriptions, so both bodies stay empty.
     */
    @ReactMethod
    @Suppress("UNUSED_PARAMETER")
    fun addListener(eventName: String) { }

    @ReactMethod
    @Suppress("UNUSED_PARAMETER")
    fun removeListeners(count: Int) { }

    @ReactMethod
    fun isReady(promise: Promise) {
        // Only reports the current state and never connects; because billingClient is lazy, the
        // first call here also creates the client.
        promise.resolve(billingClient.isReady)
    }

    @ReactMethod
    fun startConnection(promise: Promise) {
        try {
            // The promise settles once, in onBillingSetupFinished, and a failed setup still
            // resolves with its responseCode rather than rejecting. A later disconnect cannot
            // reach the settled promise, so it is sent as an event and JS has to call
            // startConnection again.
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val billingResultJS = billingResultToJS(billingResult)
                    promise.resolve(billingResultJS)
                }

                override fun onBillingServiceDisconnected() {
                    eventEmitter.emit("billingServiceDisconnected", null)
                }
            })
        } catch (e: Exception) {
            // Only synchronous throws land here; failures the library reports through callbacks
            // resolve with a billing result instead.
            promise.reject(e.javaClass.name, e.message, e)
        }
    }

    @ReactMethod
    fun queryProductDetails(paramsJS: ReadableMap, promise: Promise) {
        try {
            val params = QueryProductDetailsParams.newBuilder().apply {
                // When productList is absent, setProductList is never called and the builder is
                // built without products.
                paramsJS.getMapArray("productList")?.let { productListJS ->
                val productList = productListFromJS(productListJS)
                    setProductList(productList)
                }
            }.build()

            // The promise resolves inside the async callback, so JS waits for the store's reply,
            // with the billing result and details side by side.
            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                val resultJS = Arguments.createMap().apply {
                    putMap("billingResult", billingResultToJS(billingResult))
                    putArray("productDetailsList", productDetailsListToJS(productDetailsList))
                }

                promise.resolve(resultJS)
            }
        } catch (e: Exception) {
            promise.reject(e.javaClass.name, e.message, e)
        }
    }

    @ReactMethod
    fun launchBillingFlow(paramsJS: ReadableMap, promise: Promise) {
        try {
            // The purchase screen needs a foreground activity; when there is none, the promise is
            // rejected and the return leaves launchBillingFlow before any query.
            val activity = currentActivity ?: let {
                promise.reject("NO_ACTIVITY", "Activity is null")
                return
            }

            val params = QueryProductDetailsParams.newBuilder().apply {
                paramsJS.getMapArray("productList")?.let { productListJS ->
                val productList = productListFromJS(productListJS)
                    setProductList(productList)
                }
            }.build()

            // The flow needs ProductDetails objects rather than ids, so the same productList is
            // queried again here first. Every returned detail becomes one ProductDetailsParams, so
            // two products queried give a flow offering both.
            billingClient.queryProductDetailsAsync(params) { queryProductDetailsBillingResult, productDetailsList ->
                val responseCode = queryProductDetailsBillingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    val billingFlowParams = BillingFlowParams.newBuilder().apply {
                        val paramsList = productDetailsList.map {
                            BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                                setProductDetails(it)
                            }.build()
                        }
                        setProductDetailsParamsList(paramsList)
                    }.build()

                    val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                    // This result only tells whether the purchase screen was launched; the
                    // purchase itself is reported later through onPurchasesUpdated.
                    promise.resolve(billingResultToJS(billingResult))
                } else {
                    // A failed query resolves with the query's own result, so JS reads
                    // responseCode instead of catching a rejection.
                    promise.resolve(billingResultToJS(queryProductDetailsBillingResult))
                }
            }
        } catch (e: Exception) {
            promise.reject(e.javaClass.name, e.message, e)
        }
    }

    @ReactMethod
    fun acknowledgePurchase(paramsJS: ReadableMap, promise: Promise) {
        try {
            val params = AcknowledgePurchaseParams.newBuilder().apply {
                // Without purchaseToken in the map, the builder is built with no token set.
                paramsJS.getString("purchaseToken")?.let { purchaseToken ->
                    setPurchaseToken(purchaseToken)
                }
            }.build()

            billingClient.acknowledgePurchase(params) {
                // Resolves with the acknowledgment result, whatever its responseCode.
                promise.resolve(billingResultToJS(it))
            }
        } catch (e: Exception) {
            promise.reject(e.javaClass.name, e.message, e)
        }
    }

    @ReactMethod
    fun queryPurchases(paramsJS: ReadableMap, promise: Promise) {
        try {
            val params = QueryPurchasesParams.newBuilder().apply {
                // The productType string is passed through unchanged, such as the
                // BillingClient.ProductType values inapp or subs.
                paramsJS.getString("productType")?.let { productType ->
                    setProductType(productType)
                }
            }.build()

            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                val resultJS = Arguments.createMap().apply {
                    putMap("billingResult", billingResultToJS(billingResult))
                    putArray("purchases", purchasesToJS(purchases))
                }

                promise.resolve(resultJS)
            }
        } catch (e: Exception) {
            promise.reject(e.javaClass.name, e.message, e)
        }
    }

    /**
     * The library may pass null purchases, for example when the user cancels; orEmpty makes JS
     * always receive an array, empty in that case.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val payload = Arguments.createMap().apply {
            putMap("billingResult", billingResultToJS(billingResult))
            putArray("purchases", purchasesToJS(purchases.orEmpty()))
        }

        eventEmitter.emit("purchasesUpdated", payload)
    }

    override fun onCatalystInstanceDestroy() {
        // Reading isReady creates the client if nothing used it before; only a ready connection is
        // ended before the base class tears down.
        if (billingClient.isReady) {
            billingClient.endConnection();
        }
        super.onCatalystInstanceDestroy()
    }

    // Map BillingResult Types to JS
    private fun billingResultToJS(billingResult: BillingResult) = Arguments.createMap().apply {
        // responseCode is the raw BillingResponseCode integer, for example 0 for OK, so JS
        // compares numbers.
        putInt("responseCode", billingResult.responseCode)
        putString("debugMessage", billingResult.debugMessage)
    }

    // Map QueryProductDetailsParams Types from JS
    private fun productListFromJS(productListJS: Array<ReadableMap>): List<QueryProductDetailsParams.Product> {
        // Each JS entry turns into one Product in the same order; a missing productId or
        // productType just leaves that setter uncalled.
        return productListJS.map { productJS ->
            productJS.run {
                QueryProductDetailsParams.Product.newBuilder().apply {
                    getString("productId")?.let { productId ->
                        setProductId(productId)
                    }

                    getString("productType")?.let { productType ->
                        setProductType(productType)
                    }
                }.build()
            }
        }
    }

    // Map ProductDetails Types to JS
    private fun productDetailsListToJS(productDetailsList: List<ProductDetails>): WritableArray =
        Arguments.createArray().apply {
            // Order follows the list the library returned, one map per product.
            productDetailsList.forEach { productDetails ->
                pushMap(productDetailsToJS(productDetails))
            }
        }

    private fun productDetailsToJS(productDetails: ProductDetails) = Arguments.createMap().apply {
        putString("productId", productDetails.productId)

        // Subscription products have no one-time offer, so the key is left out rather than set to
        // null; only the formatted price is copied.
        productDetails.oneTimePurchaseOfferDetails?.let { oneTimePurchaseOfferDetails ->
            putMap(
                "oneTimePurchaseOfferDetails",
                Arguments.createMap().apply {
                    putString("formattedPrice", oneTimePurchaseOfferDetails.formattedPrice)
                }
            )
        }
    }

    // Map Purchases Types to JS
    private fun purchasesToJS(purchases: List<Purchase>): WritableArray =
        Arguments.createArray().apply {
            // An empty purchase list gives an empty array, which is what onPurchasesUpdated sends
            // when purchases was null.
            purchases.forEach { purchase ->
                pushMap(purchaseToJS(purchase))
            }
        }

    private fun purchaseToJS(purchase: Purchase) = Arguments.createMap().apply {
        putString("orderId", purchase.orderId)
        // A purchase can cover several products, so every product id is pushed into one array.
        putArray("products", Arguments.createArray().apply {
            purchase.products.forEach { productId ->
                pushString(productId)
            }
        })
        putString("purchaseToken", purchase.purchaseToken)
        // JS can use isAcknowledged together with purchaseToken to decide which purchases still
        // need acknowledgePurchase.
        putBoolean("isAcknowledged", purchase.isAcknowledged)
    }
}
