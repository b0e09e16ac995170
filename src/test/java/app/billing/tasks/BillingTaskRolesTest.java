/*
 * Checks each role BillingTask plays, by kind. Kind 0 creates AppInfo, forwards events or builds a
 * batch; kind 1 creates a traced component. Kinds 5 and 6 delete events or record dropped ones,
 * and a further role forwards timed-text web messages. Tests share one EventStore with a batch
 * size of 3 and its writable database under Robolectric. insert writes an event row, and rows
 * reads three columns as comma-joined strings.
 */
package app.billing.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import appinfo.AppInfoConfig;
import components.ComponentContainer;
import components.TracedComponent;
import dispatch.EventConsumer;
import dispatch.EventData;
import events.EventRecord;
import java.util.*;
import kinds.PayloadKind;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;
import processing.EventProcessor;
import storage.EventRow;
import storage.EventStore;
import storage.StoredEvent;
import timedtext.TimedTextBridge;
import webmessage.WebMessage;
import webmessage.WebMessagePorts;

@RunWith(RobolectricTestRunner.class)
public class BillingTaskRolesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> seen = new ArrayList<>();
    /**
     * A max batch size of 3 is what applyTopsUpTheBatchWithMetadata counts on; JUnit builds a new
     * instance per test, so seen starts empty each time.
     */
    final EventStore store = new EventStore(app, new EventStore.Config(3));
    final SQLiteDatabase db = store.database();

    String appInfo(int type) {
        ComponentContainer container = new ComponentContainer(Map.of(Context.class, app));
        // Kind 0 with a name and config answers create with an AppInfo whose packageName is that
        // name and whose version carries the value asked for.
        AppInfo info = (AppInfo) new BillingTask(0, "name", new AppInfoConfig(type)).create(container);
        assertEquals("name", info.getPackageName());
        return info.getVersion();
    }

    @Test public void createGivesAppInfo() {
        assertEquals(String.valueOf(app.getApplicationInfo().targetSdkVersion), appInfo(16));
        assertEquals(String.valueOf(app.getApplicationInfo().minSdkVersion), appInfo(17));
        // With no form-factor feature set, type 18 gives an empty string.
        assertEquals("", appInfo(18));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.automotive", true);
        assertEquals("auto", appInfo(18));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.television", true);
        // With both automotive and television set, television wins.
        assertEquals("tv", appInfo(18));
        assertEquals("", appInfo(1));
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.store/app one");
        // The installer name has its slash and space replaced by underscores.
        assertEquals("com.store_app_one", appInfo(1));
    }

    @Test public void createTracesTheComponentFactory() {
        ComponentContainer container = new ComponentContainer(Map.of(String.class, "built"));
        assertEquals("built", new BillingTask(1, "section", new TracedComponent(c -> c.get(String.class))).create(container));
        BillingTask failing = new BillingTask(1, "failing", new TracedComponent(c -> { throw new IllegalStateException(); }));
        assertThrows(IllegalStateException.class, () -> failing.create(container));
        // Both sections are closed, even though the second factory threw.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertEquals(List.of("section", "failing"), new ArrayList<>(ShadowTrace.getPreviousSections()));
    }

    @Test public void onEventReachesFirstThenRest() {
        EventData event = new EventData("type", null);
        EventConsumer rest = e -> seen.add("rest");
        // Kind 0 with two consumers passes the event to the first, then to the rest.
        new BillingTask(0, (EventConsumer) e -> seen.add("first"), rest).onEvent(event);
        EventConsumer throwing = e -> { throw new IllegalStateException(); };
        assertThrows(IllegalStateException.class, () -> new BillingTask(0, throwing, rest).onEvent(event));
        // The throwing first consumer stopped the call before rest, so rest appears once, from the
        // first call.
        assertEquals(List.of("first", "rest"), seen);
    }

    long insert(PayloadKind kind) {
        ContentValues values = new ContentValues();
        values.put("destination", "d");
        values.put("payload_kind", kind.name());
        values.put("payload", "p");
        return db.insert("events", null, values);
    }

    List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2));
        }
        return rows;
    }

    @Test public void executeDeletesRowsOrRecordsDropped() {
        long first = insert(PayloadKind.DEFAULT), second = insert(PayloadKind.DEFAULT);
        EventProcessor processor = new EventProcessor(store, store);
        EventRecord record = new EventRecord("d", PayloadKind.DEFAULT);
        new BillingTask(5, processor, List.of(new EventRow(first, record, new StoredEvent("p", Map.of())))).execute();
        // An empty list deletes nothing.
        new BillingTask(5, processor, List.of()).execute();
        // Only the row listed in the kind 5 task is gone.
        assertEquals(List.of(second + ",d,DEFAULT"), rows("SELECT _id, destination, payload_kind FROM events"));
        new BillingTask(6, processor, new HashMap<>(Map.of("bad-key", 4))).execute();
        // Kind 6 records each map entry as a dropped event: the value 4 lands in event_id and the
        // key in key, with reason INVALID_PAYLOD.
        assertEquals(List.of("4,INVALID_PAYLOD,bad-key"), rows("SELECT * FROM dropped_events"));
    }

    void post(WebView view, WebMessage message) {
        TimedTextBridge bridge = (embed, url, agent, cookies) -> seen.add(String.join(" ", embed, url, agent, cookies));
        new BillingTask(bridge, "embed").onPostMessage(view, message, Uri.parse("https://embed"), true, new WebMessagePorts());
        // The bridge call lands on the main looper, so idling it lets seen record the call before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void onPostMessageForwardsOnlyTimedTextOfAllowedHosts() {
        WebView view = new WebView(app);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.getSettings().setUserAgentString("view-agent");
        String url = "https://www.youtube.com/api/timedtext?v=1";
        CookieManager.getInstance().setCookie(url, "stored=1");
        // The message's user agent a gives way to the view's own, and the cookie stored for the
        // URL replaces the message's c.
        post(view, new WebMessage("{\"timedText\":\"" + url + "\",\"userAgent\":\"a\",\"cookies\":\"c\"}", 0));
        String other = "https://r1.googlevideo.com/TimedText", third = "https://youtube-nocookie.com/timedtext";
        // With no stored cookie, the message's cookies go through; a path spelled TimedText is
        // accepted.
        post(view, new WebMessage("{\"timedText\":\"" + other + "\",\"cookies\":\"sent=1\"}", 0));
        // An empty cookies value, with no cookie stored, reaches the bridge as null.
        post(view, new WebMessage("{\"timedText\":\"" + third + "\",\"cookies\":\"\"}", 0));
        // Dropped: plain http, a host that only begins with the allowed name, and a path without
        // timedtext.
        for (String dropped : new String[] {"http://youtube.com/timedtext", "https://youtube.com.evil.com/timedtext", "https://youtube.com/captions"}) {
            post(view, new WebMessage("{\"timedText\":\"" + dropped + "\"}", 0));
        }
        // Text that isn't JSON, and a null payload, are both dropped without throwing.
        post(view, new WebMessage("not json", 0));
        post(view, new WebMessage(null, 0));
        assertEquals(List.of("embed " + url + " view-agent stored=1", "embed " + other + " view-agent sent=1", "embed " + third + " view-agent null"), seen);
        // A non-text message type fails checkType.
        assertThrows(IllegalStateException.class, () -> post(view, new WebMessage("{}", 1)));
    }

    @Test public void applyTopsUpTheBatchWithMetadata() {
        // Ids come back in insert order: HIGHEST rows at both ends, and between them two VERY_LOW
        // rows with a DEFAULT row in the middle.
        long highest = insert(PayloadKind.HIGHEST), low1 = insert(PayloadKind.VERY_LOW);
        long def = insert(PayloadKind.DEFAULT), low2 = insert(PayloadKind.VERY_LOW);
        insert(PayloadKind.HIGHEST);
        for (String name : new String[] {"a", "b"}) {
            ContentValues values = new ContentValues();
            values.put("event_id", low2);
            values.put("name", name);
            values.put("value", name + "1");
            db.insert("event_metadata", null, values);
        }
        EventRecord record = new EventRecord("d", PayloadKind.VERY_LOW);
        // Kind 0 with a store and a record builds the batch from the given database.
        List<EventRow> batch = (List<EventRow>) new BillingTask(0, store, record).apply(db);
        // The two VERY_LOW rows fill two of the three slots in id order, the one free slot goes to
        // the DEFAULT row, and no HIGHEST row is taken.
        assertEquals(List.of(low1, low2, def), batch.stream().map(EventRow::getId).toList());
        assertEquals(Map.of(), batch.get(0).getEvent().getMetadata());
        // Only low2 has metadata rows, and both names come back attached to it.
        assertEquals(Map.of("a", "a1", "b", "b1"), batch.get(1).getEvent().getMetadata());
        // A row added to fill the batch carries a record with its own payload kind, not the kind
        // asked for.
        assertEquals(PayloadKind.DEFAULT, batch.get(2).getRecord().getPayloadKind());
    }
}
