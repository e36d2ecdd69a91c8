/*
 * Drives the pet-shop tab, shop detail and comments, the service list, the order form and the
 * order list under Robolectric, acting on real views and delivering results and menu items by
 * hand. Location tests feed GPS fixes through the shadow LocationManager and set CityGeocoder.city
 * before each fix. The order test moves one order from submitted to confirmed to cancelled. Paging
 * tests grow the server's seed data with copySeed or direct store calls, then mix offline or
 * unreachable load-more with pull-to-refresh and check that pages are neither skipped nor appended
 * twice. Reflection reaches into the server store's data and into private fields.
 */
package com.welneto.maomao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.gson.JsonObject;

import com.rockerhieu.emojicon.emoji.People;
import com.welneto.maomao.common.ui.InputDialogFragment;
import com.welneto.maomao.common.ui.TimePickerFragment;
import com.welneto.maomao.model.BaseOrderVO;
import com.welneto.maomao.model.PetShopSerVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.model.ServiceOrderVO;
import com.welneto.maomao.ui.MainActivity;
import com.welneto.maomao.ui.OrderActivity;
import com.welneto.maomao.ui.OrderListFragment;
import com.welneto.maomao.ui.PSSvcListActivity;
import com.welneto.maomao.ui.PetShopListFragment;
import com.welneto.maomao.ui.PetShopOrderFragment;
import com.welneto.maomao.ui.PetshopDetailActivity;
import com.welneto.maomao.ui.ServiceOrderDetailFragment;
import com.welneto.maomao.view.BPRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pet shops (near the device, by city, detail and comments, services) and service orders (ordering
 * and the state moves of my orders).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShopsOrdersTest extends AppTestBase {

    /**
     * Opens tab 1 and waits until the default listing holds its 5 seeded shops. Tests that need
     * more shops grow the seed and wait for their own count.
     */
    private static PetShopListFragment shopTab(MainActivity main) throws Exception {
        tab(main, 1);
        final PetShopListFragment shops = (PetShopListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("PetShopListFragment");
        waitFor(() -> list(shops).getOuterAdapter().getItemCount() == 5);
        return shops;
    }

    private static BPRecyclerView list(Fragment fragment) {
        return (BPRecyclerView) fragment.getView().findViewById(R.id.recyclerview);
    }

    /**
     * Idles first so pending layout has produced view holders; findViewHolderForAdapterPosition
     * returns null for a row that is not laid out.
     */
    private static String shopName(Fragment fragment, int position) {
        idle();
        return ((TextView) list(fragment).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.petshop_name)).getText().toString();
    }

    /**
     * Stamped with the current elapsed realtime so the fix is fresh at the moment it is delivered.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void shopsNearTheDeviceComeNearestFirstAndACityCanBeChosen() throws Exception {
        MainActivity main = login("13800000002", "cat12345");
        final PetShopListFragment shops = shopTab(main);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // without a fix yet, Position starts the location monitor
        shops.onOptionsItemSelected(new RoboMenuItem(R.id.action_position));
        waitFor(() -> app().getString(R.string.toast_position_failed).equals(lastToast()));
        // The geocoder's city is set before each fix, so the city label after the press matches
        // the location fed next.
        CityGeocoder.city = "Beijing";
        shadowOf(manager).simulateLocation(at(39.979, 116.305));
        idle();
        shops.onOptionsItemSelected(new RoboMenuItem(R.id.action_position));
        waitFor(() -> "Bark & Bubbles".equals(shopName(shops, 0)));
        TextView city = (TextView) main.findViewById(R.id.txtview_fake_spinner);
        assertEquals("Beijing", city.getText().toString());

        // hours later the device is in Shanghai
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofHours(3));
        CityGeocoder.city = "Shanghai";
        shadowOf(manager).simulateLocation(at(31.238, 121.485));
        idle();
        shops.onOptionsItemSelected(new RoboMenuItem(R.id.action_position));
        // After the Shanghai fix the two Shanghai shops lead, nearest first. The fifth row
        // (position 4), a Beijing shop, shows its distance in km.
        waitFor(() -> "Bund Pet Spa".equals(shopName(shops, 0)));
        assertEquals("Pudong Pet Clinic", shopName(shops, 1));
        assertEquals("Shanghai", city.getText().toString());
        assertTrue(((TextView) list(shops).findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.petshop_distance)).getText().toString().endsWith("km"));

        main.findViewById(R.id.txtview_fake_spinner).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        // The city label starts a picker with type 502. The test answers it with "Beijing" instead
        // of running it, and the list reloads with that city's 3 shops.
        assertEquals(502, picker.getIntExtra("com.welneto.maomao.extra_picker_type", 0));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("com.welneto.maomao.extra_picked_city", "Beijing"));
        waitFor(() -> list(shops).getOuterAdapter().getItemCount() == 3);
        assertEquals("Happy Paws Pet Care", shopName(shops, 0));
    }

    /**
     * Follows the started activity into PetshopDetailActivity. Either veterinarian text counts,
     * since one of the two shows once the detail has loaded, whichever value the shop has.
     */
    private static PetshopDetailActivity openShop(MainActivity main, int position) throws Exception {
        PetShopListFragment shops = shopTab(main);
        list(shops).findViewHolderForAdapterPosition(position).itemView.performClick();
        final PetshopDetailActivity detail = follow(main, PetshopDetailActivity.class);
        waitFor(() -> texts(detail).contains(app().getString(R.string.petshop_has_veter_true))
                || texts(detail).contains(app().getString(R.string.petshop_has_veter_false)));
        return detail;
    }

    @Test
    public void shopDetailListsCommentsAndAUserAddsAndDeletesTheirOwn() throws Exception {
        MainActivity main = login("13800000003", "dog12345");
        final PetshopDetailActivity detail = openShop(main, 0);
        final BPRecyclerView comments = (BPRecyclerView) detail.findViewById(R.id.bp_recyclerview);
        waitFor(() -> comments.getWrappedAdapter().getItemCount() > 0);
        final int before = comments.getWrappedAdapter().getItemCount();

        // The cursor is moved to the end so the emoji is inserted after the typed text, giving
        // "Friendly staff " followed by the emoji in the sent comment.
        EditText input = (EditText) detail.findViewById(R.id.comment_text);
        input.setText("Friendly staff ");
        input.setSelection(input.length());
        detail.onEmojiSelected(People.DATA[0]);
        detail.findViewById(R.id.imgview_send_comment).performClick();
        waitFor(() -> comments.getWrappedAdapter().getItemCount() == before + 1);
        assertTrue(texts(detail).contains("Friendly staff " + People.DATA[0].getEmoji()));

        // RoboMenuItem has no context info, so it is subclassed to return ItemContextInfo for
        // position 0, the information a long press on the first comment would supply. The count
        // then falls back to its value before the add.
        detail.onContextItemSelected(new RoboMenuItem(R.id.action_delete) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new BPRecyclerView.ItemContextInfo(0);
            }
        });
        waitFor(() -> comments.getWrappedAdapter().getItemCount() == before);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.petshop_detail_action_share));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void orderingAServiceChecksItsFieldsAndMyOrdersMoveThroughTheirStates() throws Exception {
        MainActivity main = login("13800000002", "cat12345");
        PetshopDetailActivity detail = openShop(main, 0);
        ViewGroup categories = (ViewGroup) detail.findViewById(R.id.petshop_service_category_container);
        // The first category icon opens the service list. Its first row's appoint button opens
        // PetShopOrderFragment, which is ready once its pet spinner holds the user's 1 pet.
        categories.getChildAt(0).findViewById(R.id.petshop_service_category_icon).performClick();
        final PSSvcListActivity services = follow(detail, PSSvcListActivity.class);
        final BPRecyclerView serviceList = (BPRecyclerView) services.findViewById(R.id.recyclerview);
        waitFor(() -> serviceList.getOuterAdapter().getItemCount() > 0);
        idle();
        serviceList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ps_service_appoint).performClick();
        idle();
        final PetShopOrderFragment order = (PetShopOrderFragment) services.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        waitFor(() -> ((Spinner) order.getView().findViewById(R.id.spinner_pet_info)).getCount() == 1);

        order.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        assertEquals(app().getString(R.string.toast_date_required), lastToast());
        // A date of March 4 next year is set, so it is always in the future. The next submit then
        // fails only for the missing time.
        order.onDateSet(String.format("%d-03-04", Calendar.getInstance().get(Calendar.YEAR) + 1), 0);
        order.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        assertEquals(app().getString(R.string.toast_time_required), lastToast());
        order.getView().findViewById(R.id.arrival_time).performClick();
        idle();
        ((TimePickerFragment) services.getSupportFragmentManager().findFragmentByTag("timePicker")).onTimeSet(null, 9, 5);
        // The time picker's 9 and 5 are shown zero-padded as "09:05".
        assertEquals("09:05", ((TextView) order.getView().findViewById(R.id.arrival_time)).getText().toString());
        order.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        waitFor(() -> app().getString(R.string.toast_order_submit_successful).equals(lastToast()));

        final OrderActivity orders = start(OrderActivity.class);
        final OrderListFragment ordersFragment = (OrderListFragment) orders.getSupportFragmentManager()
                .findFragmentByTag("OrderListFragment");
        final BPRecyclerView orderList = list(ordersFragment);
        waitFor(() -> orderList.getOuterAdapter().getItemCount() == 1);
        assertTrue(texts(orders).contains(app().getString(R.string.order_status_text,
                app().getString(R.string.order_status_submitted))));
        // Confirm moves the one submitted order to confirmed. Cancel then asks for a reason in an
        // InputDialogFragment tagged with the dialog's title.
        orderList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> texts(orders).contains(app().getString(R.string.order_status_text,
                app().getString(R.string.order_status_confirmed))));

        orderList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_cancel).performClick();
        idle();
        InputDialogFragment reason = (InputDialogFragment) orders.getSupportFragmentManager()
                .findFragmentByTag(app().getString(R.string.title_cancel_reason));
        reason.getDialog().findViewById(android.R.id.button1).performClick();
        // OK with an empty reason is refused with a minimum of 5 characters. The reason is then
        // passed straight to the list fragment, and the cancelled order drops out of the default
        // list.
        assertEquals(app().getString(R.string.toast_input_too_short, 5), lastToast());
        ordersFragment.onInputEntered("plans changed", 0);
        waitFor(() -> orderList.getOuterAdapter().getItemCount() == 0);

        ((Spinner) ordersFragment.getView().findViewById(R.id.spinner_filter_by_type)).setSelection(1);
        waitFor(() -> orderList.getOuterAdapter().getItemCount() == 1);
        idle();
        orderList.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ServiceOrderDetailFragment orderDetail = (ServiceOrderDetailFragment) orders.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(texts(orders).contains("plans changed"));
        assertEquals(View.GONE, orderDetail.getView().findViewById(R.id.order_action_bar).getVisibility());
    }

    @Test
    public void theServerRefusesAMoveTheOrderStateDoesNotAllow() throws Exception {
        login("13800000002", "cat12345");
        final boolean[] done = {false, true};
        com.welneto.maomao.common.net.ApiResponseHandler handler =
                new com.welneto.maomao.common.net.ApiResponseHandler(app());
        handler.setListener((ok, result, info) -> {
            done[0] = true;
            done[1] = ok;
        });
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("baseOrderId", "851");
        MaoMaoApplication.addToRequestQueue(new com.welneto.maomao.common.net.MultipartJsonRequest(com.android.volley.Request.Method.POST,
                "https://www.petapp.example/app/rest/order/confirmOrder", handler, handler, params));
        waitFor(() -> done[0]);
        assertFalse(done[1]);
    }

    /** Adds n copies of the first shop or service of the stand-in's seed, under new ids. */
    @SuppressWarnings("unchecked")
    private void copySeed(String name, int n) throws Exception {
        // Reaches the store's private field "d", then its list field by the given name. The copies
        // land in the same list the server reads.
        Field data = server.store().getClass().getDeclaredField("d");
        data.setAccessible(true);
        Object d = data.get(server.store());
        Field field = d.getClass().getDeclaredField(name);
        field.setAccessible(true);
        List<JsonObject> list = (List<JsonObject>) field.get(d);
        for (int i = 0; i < n; i++) {
            // Each copy is a deep copy, so changing its id leaves the original untouched. "90" + i
            // gives ids 900 to 909 and then 9010 to 9019 for n = 20, all distinct.
            JsonObject copy = list.get(0).deepCopy();
            copy.addProperty("id", "90" + i);
            list.add(copy);
        }
    }

    /**
     * Scrolling to the top and then far down ends the list at its bottom, which is where the tests
     * expect the list to ask for its next page.
     */
    private static void loadMore(BPRecyclerView list) {
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
    }

    /**
     * Toasts are reset first so the wait sees this load's failure toast and not an older one.
     * Reachability is restored only after that toast, so the failed page stays failed.
     */
    private void failedLoadMore(BPRecyclerView list) throws Exception {
        serverReachable(false);
        ShadowToast.reset();
        loadMore(list);
        waitFor(() -> lastToast() != null);
        serverReachable(true);
    }


    private static int count(BPRecyclerView list) {
        return list.getOuterAdapter().getItemCount();
    }

    @Test
    public void aShopPageIsNeitherSkippedAfterAFailedLoadMoreNorAppendedByARefreshAfterAnOfflineOne() throws Exception {
        // 20 copies plus the 5 seeded shops make 25: a first page of 20 and a second page of 5.
        copySeed("shops", 20);
        MainActivity main = login("13800000002", "cat12345");
        tab(main, 1);
        Fragment shops = main.getSupportFragmentManager().findFragmentByTag("PetShopListFragment");
        final BPRecyclerView list = list(shops);
        waitFor(() -> count(list) == 20);
        // A load-more while offline must not leave a pending page for the refresh to append: the
        // count stays at 20.
        online(false);
        loadMore(list);
        online(true);
        pullToRefresh(shops.getView(), (SwipeRefreshLayout.OnRefreshListener) shops);
        assertEquals(20, count(list));

        failedLoadMore(list);
        // After a failed load-more, the next one asks for the same page again, reaching 25 instead
        // of skipping it.
        loadMore(list);
        waitFor(() -> count(list) == 25);
    }

    @Test
    public void aRefreshOfShopCommentsAfterAnOfflineLoadMoreStartsAgain() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("psId", "501");
        params.put("rating", "4");
        // Adds 51 comments to shop 501 as user "3", so there are more comments than the first page
        // of 50.
        for (int i = 0; i < 51; i++) {
            params.put("content", "Visit " + i);
            server.store().call("rest/petshopCom/add", params, new HashMap<>(), "3", "127.0.0.1");
        }
        PetshopDetailActivity detail = openShop(login("13800000003", "dog12345"), 0);
        final BPRecyclerView comments = (BPRecyclerView) detail.findViewById(R.id.bp_recyclerview);
        waitFor(() -> comments.getWrappedAdapter().getItemCount() == 50);
        online(false);
        loadMore(comments);
        online(true);
        // The detail activity itself is the refresh listener. After an offline load-more, the
        // refresh must start again from the first page, leaving exactly 50.
        pullToRefresh(detail.getWindow().getDecorView(), detail);
        assertEquals(50, comments.getWrappedAdapter().getItemCount());
    }

    private static String status(BPRecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.order_status))
                .getText().toString();
    }

    @Test
    public void myOrdersSurviveRecreationEachReplyMovesItsOwnOrderAndFailedPagesAreAskedAgain() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("orderVO", "{\"baseorder\":{\"startDate\":\"20400101 10:00:00.000\",\"mobile\":\"13800000002\"},"
                + "\"psService\":{\"id\":\"601\"},\"pet\":{\"id\":\"401\"}}");
        // 22 orders for user "2" make a first page of 20 and a second page of 2.
        for (int i = 0; i < 22; i++) {
            server.store().call("rest/order/saveSubmitOrder", params, new HashMap<>(), "2", "127.0.0.1");
        }
        login("13800000002", "cat12345");
        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class).setup();
        // After a recreate the container must hold exactly 1 view, showing the list fragment was
        // restored and not added twice.
        controller.recreate();
        final OrderActivity orders = controller.get();
        assertEquals(1, ((ViewGroup) orders.findViewById(R.id.fragment_container)).getChildCount());
        FragmentManager fm = orders.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("OrderListFragment");
        final BPRecyclerView list = list(fragment);
        waitFor(() -> count(list) == 20);

        // the second order's cancel is opened before the first order's confirm is answered
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_confirm).performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_cancel).performClick();
        idle();
        ((InputDialogFragment) fm.findFragmentByTag(app().getString(R.string.title_cancel_reason))).dismiss();
        final String confirmed = app().getString(R.string.order_status_text, app().getString(R.string.order_status_confirmed));
        waitFor(() -> confirmed.equals(status(list, 0)));
        // The confirm reply must update only the order it was sent for; order 1, whose cancel
        // dialog was open at the time, keeps its status.
        assertFalse(confirmed.equals(status(list, 1)));

        // a confirm answered after its detail screen was left
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // The back press and one second of looper time happen inside the block, so the reply
        // arrives after the detail screen has been left. The wait after it checks that the latest
        // dialog closes anyway.
        synchronized (server.store()) { // the stand-in answers once the screen has gone
            fm.findFragmentById(R.id.fragment_container).getView().findViewById(R.id.btn_confirm).performClick();
            orders.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // A refresh after a failed load-more keeps 20, and the failed second page is then loaded
        // by the next load-more, reaching 22.
        failedLoadMore(list);
        pullToRefresh(fragment.getView(), (SwipeRefreshLayout.OnRefreshListener) fragment);
        assertEquals(20, count(list));
        failedLoadMore(list);
        loadMore(list);
        waitFor(() -> count(list) == 22);

        // An order with a base order but no service must show an empty total price in its detail.
        ServiceOrderVO noService = new ServiceOrderVO();
        noService.setBaseorder(new BaseOrderVO());
        noService.getBaseorder().setStartDate("20400101 10:00:00.000");
        Fragment detail = ServiceOrderDetailFragment.newInstance(noService);
        fm.beginTransaction().replace(R.id.fragment_container, detail).commitNow();
        assertEquals("", ((TextView) detail.getView().findViewById(R.id.total_price)).getText().toString());
    }

    @Test
    public void servicesAreListedOnceAndAnOrderFormOpenedLoggedOutIsBuiltAfterLogin() throws Exception {
        copySeed("services", 20);
        PetShopVO shop = new PetShopVO();
        shop.setId("501");
        shop.setPetshopSers(new ArrayList<>());
        PetShopSerVO service = new PetShopSerVO();
        service.setId("601");
        PSSvcListActivity services = start(PSSvcListActivity.class, new Intent(app(), PSSvcListActivity.class)
                .putExtra("com.welneto.maomao.extra_petshopvo", shop).putExtra("com.welneto.maomao.extra_type_id", "31"));
        final BPRecyclerView serviceList = (BPRecyclerView) services.findViewById(R.id.recyclerview);
        // 20 copies plus the seeded service make 21. A load-more once all are listed must not add
        // rows, and the idle wait gives any extra page time to arrive before the count is checked.
        waitFor(() -> count(serviceList) == 21);
        loadMore(serviceList);
        waitFor(() -> false, 1000);
        assertEquals(21, count(serviceList));

        // The order form is opened and submitted while logged out. After login, detaching and
        // attaching rebuild its view, and with the server unreachable the pet load ends on the
        // animator's child at index 2.
        PetShopOrderFragment order = PetShopOrderFragment.newInstance(shop, service);
        FragmentManager fm = services.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.fragment_container, order).commitNow();
        order.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        login("13800000002", "cat12345");
        serverReachable(false);
        fm.beginTransaction().detach(order).commitNow();
        fm.beginTransaction().attach(order).commitNow();
        final ViewAnimator pets = order.getView().findViewById(R.id.viewanimator);
        waitFor(() -> pets.getDisplayedChild() == 2);
        serverReachable(true);
        online(false);
        // Retrying while offline must not leave a dialog showing.
        order.getView().findViewById(R.id.btn_retry).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        online(true);
    }
}
