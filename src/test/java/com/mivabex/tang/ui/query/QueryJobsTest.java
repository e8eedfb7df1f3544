/*
 * Covers the tracking-number query screen: typed and scanned numbers, choosing the company,
 * re-creation, and the query history. Each test starts signed in, with one order from
 * newOrder(true) and the history emptied, so the query fragment's candidates and the history
 * fragment's rows come only from what the test does. Typed text is pushed through
 * query.searchView, candidates are clicked in query.queryFragment.listView, and the detail screen
 * that should open is taken from the shadow's started intents and built with openDetail. Company
 * choice goes through ExpressCompanyListActivity, whose result is fed back to the query screen by
 * hand.
 */
package com.mivabex.tang.ui.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.ExpressCompanyManager;
import com.mivabex.tang.data.ExpressCompanyModel;
import com.mivabex.tang.data.QueryModel;
import com.mivabex.tang.db.dao.QueryHistoryDaoHelper;
import com.mivabex.tang.ui.company.ExpressCompanyListActivity;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;
import com.mivabex.tang.ui.receiptlist.ReceiptTestBase;

import common.utils.AppUtils;
import common.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;

/** Query a tracking number, choose its company, scan it, the query history. */
public class QueryJobsTest extends ReceiptTestBase {

    /**
     * Runs before each test so every history check starts from zero rows.
     */
    @Before
    public void anOrderAndNoHistory() throws Exception {
        login();
        newOrder(true);
        QueryHistoryDaoHelper.getInstance().deleteAll(0);
    }

    /**
     * Candidate and history rows are both QueryModel items of their adapters.
     */
    private static QueryModel row(ListView list, int position) {
        return (QueryModel) list.getAdapter().getItem(position);
    }

    /**
     * The detail fills its company name only after its load, so callers get it once that text is
     * present.
     */
    private static ReceiptDetailActivity openDetail(Intent intent) throws Exception {
        ReceiptDetailActivity detail = Robolectric.buildActivity(ReceiptDetailActivity.class, intent).setup().get();
        await(() -> ((TextView) detail.findViewById(R.id.company_name)).getText().length() > 0);
        return detail;
    }

    @Test
    public void queryByTrackingNumber() throws Exception {
        QueryActivity query = openQuery();
        query.searchView.setText(mailNum);
        // Lets the text change's queued work run so the history fragment is hidden before the
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(query.queryHistoryFragment.isHidden());
        ListView candidates = query.queryFragment.listView;
        // For the order's number exactly one candidate company is offered, the sf one.
        assertEquals(1, candidates.getCount());
        assertEquals("sf", row(candidates, 0).com_code);
        // Clicking a candidate builds a fresh row view for the click, as the list has no laid-out
        // children here.
        candidates.performItemClick(candidates.getAdapter().getView(0, null, candidates), 0, 0);
        // The chosen company is put first in the stored JSON array of common companies.
        assertTrue(SharedPreferencesUtil.getInstance().getString("common_express_company", "").startsWith("[\"sf\""));
        ReceiptDetailActivity detail = openDetail(shadowOf(query).getNextStartedActivity());
        assertEquals("查询结果", ((TextView) detail.findViewById(R.id.title_mid_textview)).getText().toString());
        // The order has two routes, and with routes the empty view is gone.
        await(() -> ((android.view.ViewGroup) detail.findViewById(R.id.routes_list)).getChildCount() == 2);
        assertEquals(View.GONE, detail.findViewById(R.id.empty_view).getVisibility());
        ListView history = query.queryHistoryFragment.listView;
        await(() -> history.getCount() == 1); // the first hit went to the history
        assertEquals(mailNum, row(history, 0).mail_num);

        // A number no order has still offers a candidate, and its detail opens to the empty-result
        // text.
        query.searchView.setText("031000000000"); // a number no order has
        candidates.performItemClick(candidates.getAdapter().getView(0, null, candidates), 0, 0);
        ReceiptDetailActivity empty = openDetail(shadowOf(query).getNextStartedActivity());
        await(() -> empty.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals("查询结果为空", ((TextView) empty.findViewById(R.id.empty_view)).getText().toString());
        // Clearing the search shows the history again once the main looper has run.
        query.searchView.setText(""); // an empty number shows the history again
        ShadowLooper.idleMainLooper();
        assertFalse(query.queryHistoryFragment.isHidden());
    }

    @Test
    public void chooseTheCompany() throws Exception {
        // Loading the companies a second time must not add any letter to the index twice, so the
        // list and its set have the same size.
        ExpressCompanyManager.getInstance().init(); // loaded again: each letter stays once in the index
        List<String> letters = ExpressCompanyManager.getInstance().getIndexs();
        assertEquals(new HashSet<String>(letters).size(), letters.size());
        QueryActivity query = openQuery();
        // With no number yet the company list still opens and a pick is made below, but no detail
        // starts from it.
        query.queryFragment.selectCompany.performClick(); // with no number yet: nothing opens
        chooseCompany(query, "zto");
        assertNull(shadowOf(query).getNextStartedActivity());

        // Once a number is typed, the same pick starts a detail whose query result pairs that
        // number with the chosen code.
        query.searchView.setText(mailNum);
        query.queryFragment.selectCompany.performClick();
        chooseCompany(query, "sf");
        QueryModel chosen = AppUtils.gson.fromJson(shadowOf(query).getNextStartedActivity()
                .getStringExtra(ReceiptDetailActivity.EXTRA_QUERY_RESULT), QueryModel.class);
        assertEquals(mailNum, chosen.mail_num);
        assertEquals("sf", chosen.com_code);
    }

    /**
     * Builds the company list from the started-for-result intent, clicks the first row whose code
     * matches, then hands that screen's result code and intent back to the query screen; if no row
     * matches nothing is clicked and whatever result the list holds is delivered.
     */
    private static void chooseCompany(QueryActivity query, String code) {
        ShadowActivity.IntentForResult started = shadowOf(query).getNextStartedActivityForResult();
        ExpressCompanyListActivity companies = Robolectric.buildActivity(ExpressCompanyListActivity.class, started.intent)
                .setup().get();
        // Cleared here so the started intent read after the result is the one the result starts.
        shadowOf(query).clearNextStartedActivities();
        ListView list = (ListView) companies.findViewById(R.id.country_lvcountry);
        for (int i = 0; i < list.getCount(); i++) {
            if (code.equals(((ExpressCompanyModel) list.getAdapter().getItem(i)).getCode())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        // Robolectric does not return a result between activities on its own, so it is handed back
        // through receiveResult.
        shadowOf(query).receiveResult(started.intent, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
    }

    @Test
    public void scanATrackingNumber() throws Exception {
        QueryActivity query = openQuery();
        query.findViewById(R.id.title_right_img).performClick();
        // An empty scan result leaves the search text empty.
        scan(query, ""); // nothing read: the search stays empty
        assertEquals("", query.searchView.getText().toString());
        query.findViewById(R.id.title_right_img).performClick();
        scan(query, mailNum);
        assertEquals(mailNum, query.searchView.getText().toString());
        // A scanned number fills the search and the candidates in the same way as typing.
        assertEquals("sf", row(query.queryFragment.listView, 0).com_code);
        ShadowLooper.idleMainLooper();
        assertTrue(query.queryHistoryFragment.isHidden());
    }

    /** Re-created (e.g. turned), the screen of a scanned number keeps one pair of lists and its results. */
    @Test
    public void recreatedQueryKeepsItsLists() throws Exception {
        // Built with a scanned code and then re-created, as on a rotation.
        QueryActivity query = Robolectric.buildActivity(QueryActivity.class,
                new Intent().putExtra(QueryActivity.EXTRA_SCAN_CODE, mailNum)).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        // Two children in the container means the re-created screen holds one query list and one
        // history list, not a second pair.
        assertEquals(2, ((ViewGroup) query.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(query.queryHistoryFragment.isHidden());
        assertEquals("sf", row(query.queryFragment.listView, 0).com_code);
    }

    @Test
    public void queryHistory() throws Exception {
        QueryActivity query = openQuery();
        QueryHistoryFragment history = query.queryHistoryFragment;
        // With no history the list is gone and the empty text is shown in its place.
        await(() -> history.listView.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, history.emptyView.getVisibility());
        assertTrue(history.emptyView.getText().toString().startsWith("暂时没有查询记录"));

        QueryModel asked = new QueryModel();
        asked.mail_num = mailNum;
        asked.com_code = "sf";
        asked.com_name = "顺丰速运";
        Intent ask = new Intent(query, ReceiptDetailActivity.class);
        ask.putExtra(ReceiptDetailActivity.EXTRA_QUERY_RESULT, AppUtils.gson.toJson(asked));
        // EXTRA_REFRESH is sent as 1 and must come back from the history row in the same way.
        ask.putExtra(ReceiptDetailActivity.EXTRA_REFRESH, 1);
        openDetail(ask);
        // Opening a detail for a query result writes it into the history, which shows it as one
        // row.
        await(() -> history.listView.getCount() == 1);
        View row = history.listView.getAdapter().getView(0, null, history.listView);
        // A history row reads company name, a colon and a space, then the number.
        assertEquals("顺丰速运: " + mailNum, ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Clears earlier starts so the next read is the intent the row click starts.
        shadowOf(query).clearNextStartedActivities();
        row.performClick();
        Intent again = shadowOf(query).getNextStartedActivity();
        assertEquals(mailNum, AppUtils.gson.fromJson(again.getStringExtra(ReceiptDetailActivity.EXTRA_QUERY_RESULT), QueryModel.class).mail_num);
        assertEquals(1, again.getIntExtra(ReceiptDetailActivity.EXTRA_REFRESH, 0));
    }
}
