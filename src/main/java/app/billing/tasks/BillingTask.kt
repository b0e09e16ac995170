/*
 * Turns billing product queries into callback results, builds app-info and traced components, fans
 * events out to two consumers, runs event-table jobs, checks caption URLs posted from a web page,
 * and loads event batches with their metadata. A single class covers all of these, and its only
 * state is the three constructor fields. Each entry point casts target and payload to the types it
 * needs. For create and execute, kind also chooses which branch runs. A caller must build the
 * instance with the pairing that the called method expects, or the casts throw ClassCastException.
 */
package app.billing.tasks

import appinfo.AppInfoConfig
import billing.ProductDetails
import billing.ProductDetailsResponse
import billing.UnfetchedProductData
import callbacks.ProductDetailsCallback
import components.ComponentContainer
import components.ComponentFactory
import components.TracedComponent
import conversions.toQueryContext
import dispatch.EventConsumer
import dispatch.EventData
import errors.ErrorCode
import events.EventRecord
import kinds.PayloadKind
import processing.EventProcessor
import products.FormattedPrice
import products.IntroPriceInfo
import products.PricingPhase
import products.ProductDetailsStore
import products.ProductInfo
import products.ProductQueryResult
import products.ProductType
import products.RecurrenceMode
import products.ResultDispatcher
import products.SubscriptionOfferDetails
import products.UnfetchedProduct
import query.QueryResult
import storage.EventMetadataSink
import storage.EventRow
import storage.EventStore
import storage.MetadataEntry
import sync.MessageHandler
import text.StringUtils
import timedtext.TimedTextBridge
import timedtext.TimedTextTask
import webmessage.WebMessage
import webmessage.WebMessageListener
import webmessage.WebMessagePorts

import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Trace
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.FirebaseCommonRegistrar
import org.json.JSONObject
import java.util.Locale

/**
 * The types of target and payload depend on which interface method is called, and for create and
 * execute also on kind, so one instance serves only the role it was built for.
 */
class BillingTask(
    val kind: Int,
    val target: Any,
    val payload: Any,
) : ComponentFactory, EventConsumer, WebMessageListener, MessageHandler, EventMetadataSink {

    /**
     * Stores the bridge as payload and the embed URL as target, which is the pairing onPostMessage
     * casts to.
     */
    constructor(bridge: TimedTextBridge, target: String) : this(3, target, bridge)

    /**
     * Caches each product by productId in the store before converting, so a later entry with the
     * same id replaces an earlier one. A null product list or unfetched list becomes an empty list
     * in the result instead of null.
     */
    fun deliverProductDetails(response: ProductDetailsResponse, queryResult: QueryResult) {
        val store    = target  as ProductDetailsStore
        val callback = payload as ProductDetailsCallback

        val rawDetails = queryResult.productDetailsList as List<ProductDetails>?
        rawDetails?.forEach { store.productDetailsById[it.productId] = it }

        val result = ProductQueryResult(
            response.toQueryContext(),
            rawDetails?.map { details ->
                ProductInfo(
                    details.description,
                    details.name,
                    details.productId,
                    when (details.productType) {
                        "subs" -> ProductType.SUBS
                        else   -> ProductType.INAPP
                    },
                    details.title,
                    details.oneTimePurchaseOffer()?.let { p ->
                        FormattedPrice(p.formattedPrice, p.priceCurrencyCode, p.priceAmountMicros)
                    },
                    details.oneTimePurchaseOffers?.mapNotNull { p ->
                        p?.let { FormattedPrice(it.formattedPrice, it.priceCurrencyCode, it.priceAmountMicros) }
                    },
                    details.subscriptionOffers?.map { offer ->
                        SubscriptionOfferDetails(
                            offer.basePlanId,
                            offer.offerId,
                            offer.offerToken,
                            offer.offerTags,
                            offer.pricingPhases.pricingPhaseList.map { phase ->
                                PricingPhase(
                                    phase.billingCycleCount.toLong(),
                                    when (phase.recurrenceMode) {
                                        // Recurrence codes 1, 2 and 3 each map to their own mode,
                                        // and every other value, for example 0, falls through to
                                        // NON_RECURRING.
                                        1 -> RecurrenceMode.INFINITE_RECURRING
                                        2 -> RecurrenceMode.FINITE_RECURRING
                                        3 -> RecurrenceMode.NON_RECURRING
                                        else -> RecurrenceMode.NON_RECURRING
                                    },
                                    phase.priceAmountMicros,
                                    phase.billingPeriod,
                                    phase.formattedPrice,
                                    phase.priceCurrencyCode,
                                )
                            },
                            offer.commitmentInfo?.let { commitment ->
                                IntroPriceInfo(commitment.paymentsCount.toLong(), commitment.subsequentPaymentsCount)
                            },
                        )
                    },
                )
            } ?: emptyList(),
            (queryResult.unfetchedProductList as List<UnfetchedProductData>?)
                ?.map { UnfetchedProduct(it.productId) } ?: emptyList(),
        )
        // The store is filled before this call, so the callback runs after every fetched product
        // has been cached.
        ResultDispatcher.dispatch(result, callback)
    }

    // ComponentFactory
    override fun create(container: ComponentContainer): Any? = when (kind) {
        // Kind 0 pairs the package name with one string chosen by data.type.
        0 -> {
            val packageName = target  as String
            val data        = payload as AppInfoConfig
            val context     = container.get(Context::class.java) as Context
            // Type 16 gives the target SDK and 17 the minimum SDK. A missing applicationInfo gives
            // "".
            val version     = when (data.type) {
                16   -> context.applicationInfo?.targetSdkVersion?.toString() ?: ""
                17   -> context.applicationInfo?.minSdkVersion?.toString() ?: ""
                // Features are checked in the order tv, watch, auto, embedded, so the first match
                // wins and a device with none gives "".
                18   -> when {
                    context.packageManager.hasSystemFeature("android.hardware.type.television") -> "tv"
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)    -> "watch"
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) -> "auto"
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_EMBEDDED)  -> "embedded"
                    else -> ""
                }
                else -> context.packageManager
                    .getInstallerPackageName(context.packageName)
                    ?.let { FirebaseCommonRegistrar.safeValue(it) } ?: ""
            }
            AppInfo(packageName, version)
        }
        else -> {
            // Every kind other than 0 delegates to the wrapped factory inside a trace section
            // named by target.
            val name      = target  as String
            val component = payload as TracedComponent
            try {
                Trace.beginSection(name)
                component.factory.create(container)
            } finally {
                Trace.endSection()
            }
        }
    }

    // EventConsumer
    override fun onEvent(event: EventData) {
        // Events go to first and then to rest. If first throws, rest never sees the event.
        val first = target  as EventConsumer
        val rest  = payload as EventConsumer
        first.onEvent(event)
        rest.onEvent(event)
    }

    // MessageHandler
    override fun execute(): Any? = when (kind) {
        // Kind 5 deletes all given rows in one statement. An empty iterable is skipped, so no
        // statement is compiled for an empty batch.
        5 -> {
            val consumer  = target  as EventProcessor
            val events    = payload as Iterable<EventRow>
            val store     = consumer.eventStore
            if (events.iterator().hasNext()) {
                val ids  = EventStore.toIdList(events)
                val stmt = "DELETE FROM events WHERE _id in $ids"
                store.database().compileStatement(stmt).execute()
            }
            null
        }
        else -> {
            // Each map entry holds a name as key and an Int event id as value. It is recorded as
            // dropped with the error code below, and a value that is not an Int throws at the
            // cast.
            val processor  = target  as EventProcessor
            val invalidIds = payload as HashMap<*, *>
            invalidIds.forEach { (key, value) ->
                val recorder   = processor.recorder
                val eventId    = (value as Int).toLong()
                recorder.recordDropped(eventId, ErrorCode.INVALID_PAYLOD, key as String)
            }
            null
        }
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessage,
        uri: Uri,
        isMainFrame: Boolean,
        ports: WebMessagePorts,
    ) {
        val bridge      = payload as TimedTextBridge
        val embedUrl    = target  as String
        // A null message body or text that is not JSON ends handling silently, without posting
        // anything.
        message.checkType(0)
        val messageText = message.data ?: return
        val messageData = try {
            JSONObject(messageText)
        } catch (e: Exception) {
            return
        }

        // optString yields "" when timedText is absent. That parses to a Uri with no host, so
        // handling stops at the host check.
        val timedTextUrl = messageData.optString("timedText")
        val parsedUri    = try {
            Uri.parse(timedTextUrl)
        } catch (e: Exception) {
            return
        }
        val host         = parsedUri.host?.lowercase(Locale.ROOT) ?: return

        val allowed =
            host == "youtube.com"         || host.endsWith(".youtube.com")          ||
            host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com") ||
            host == "googlevideo.com"      || host.endsWith(".googlevideo.com")

        // Only https URLs on those hosts continue.
        if (parsedUri.scheme != "https" || !allowed) return

        // The path is lowercased before the match, so "/api/TimedText" is accepted.
        val path = parsedUri.path?.lowercase(Locale.ROOT) ?: return
        if (!StringUtils.contains(path, "timedtext")) return

        // The WebView's own user agent wins. The message's userAgent field is used only when that
        // setting is null, and an empty field becomes null.
        val userAgent = view.settings.userAgentString
            ?: messageData.takeIf { it.has("userAgent") && !it.isNull("userAgent") }
                ?.optString("userAgent")
                ?.takeIf { it.isNotEmpty() }

        // Stored cookies for the caption URL are preferred. The message's cookies field is the
        // fallback, with the same null and empty handling.
        val cookies = CookieManager.getInstance().getCookie(timedTextUrl)
            ?: messageData.takeIf { it.has("cookies") && !it.isNull("cookies") }
                ?.optString("cookies")
                ?.takeIf { it.isNotEmpty() }

        // The fetch task is queued on the view's message thread, and this method returns without
        // waiting for it.
        view.post(
            TimedTextTask(
                bridge,
                embedUrl,
                timedTextUrl,
                userAgent,
                cookies,
            )
        )
    }

    // EventMetadataSink
    override fun apply(database: Any?): Any? {
        // Loads up to maxBatchSize events of the record's own payload kind first. Other kinds then
        // fill the remaining room in enum order.
        val store  = target  as EventStore
        val record = payload as EventRecord
        val db     = database as SQLiteDatabase
        val config = store.config

        val incoming = store.loadEvents(db, record, config.maxBatchSize)

        for (kind in PayloadKind.values()) {
            if (kind == record.payloadKind) continue
            // With maxBatchSize 100 and 70 rows loaded, the next kind may add up to 30. If it adds
            // 30, remaining becomes 0 and the loop stops.
            val remaining = config.maxBatchSize - incoming.size
            if (remaining <= 0) break
            incoming.addAll(store.loadEvents(db, record.withPayloadKind(kind), remaining))
        }

        // Query metadata rows for all fetched event IDs
        val metadata = hashMapOf<Long, MutableSet<MetadataEntry>>()
        // Builds a clause like "event_id IN (4,7,9)", with a comma after every id except the last.
        val idList   = buildString {
            append("event_id IN (")
            incoming.indices.forEach { i ->
                append(incoming[i].id)
                if (i < incoming.size - 1) append(',')
            }
            append(')')
        }
        db.query("event_metadata", arrayOf("event_id", "name", "value"),
            idList, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                // Groups metadata rows by event id, creating a set the first time an id is seen.
                metadata.getOrPut(cursor.getLong(0)) { hashSetOf() }
                    .add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
            }
        }

        // Attach metadata to rows that have it
        val iterator = incoming.listIterator()
        // Rows without metadata are left untouched. Rows with metadata are rebuilt and replaced at
        // the same position, so the batch keeps its order.
        while (iterator.hasNext()) {
            val row       = iterator.next()
            val eventId   = row.id
            if (!metadata.containsKey(eventId)) continue
            val builder   = row.event.toBuilder()
            metadata[eventId]!!.forEach { entry -> builder.addMetadata(entry.name, entry.value) }
            iterator.set(EventRow(eventId, row.record, builder.build()))
        }

        // Returns the same list that was loaded and then updated in place.
        return incoming
    }
}
