/*
 * Robolectric tests that drive a small wizard subclass and its step fragments through the base MVP
 * classes. They cover moving forward and back, title bar text, hiding and removing fragments, the
 * presenter's resume state over the lifecycle, the cached empty view, permission callbacks, and
 * refresh and load-more through a presenter. The static fields noPresenter and steps on
 * GuideActivity shape each test, and tearDown puts them back so they don't carry into the next
 * test. Most tests idle the main looper after a step so that posted fragment work runs before the
 * assertions.
 */
package com.jalvivia.base_mvp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvivia.base_mvp.R;
import com.jalvivia.base_mvp.empty.FragmentBean;
import com.jalvivia.base_mvp.fragment.BaseGuideFragment;
import com.jalvivia.base_mvp.listener.OnPermissionCallback;
import com.jalvivia.base_mvp.model.BaseModel;
import com.jalvivia.base_mvp.model.BaseRefreshLoadModel;
import com.jalvivia.base_mvp.presener.BasePresenter;
import com.jalvivia.base_mvp.presener.BaseRefreshLoadPresenter;
import com.jalvivia.base_mvp.view.BaseRefreshLoadView;
import com.jalvivia.base_mvp.view.BaseView;
import com.jalvivia.linaction.utils.PermissionsUtils;
import com.jalvivia.linaction.utils.XMActivityManager;
import com.mylhyl.acp.AcpListener;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseMvpTest {

    /** A wizard as a subclass writes one: step n is titled "Step n". */
    public static class GuideActivity extends FragmentGuideActivity<BasePresenter> implements BaseView {
        /**
         * When true, getPresenter returns null, so the activity runs without a presenter; it is
         * static so it is in place before the controller creates the activity.
         */
        static boolean noPresenter;
        /** Steps from this index on get no fragment, which ends the wizard's steps. */
        static int steps = Integer.MAX_VALUE;
        /**
         * Is true only if the base class had already set mPresenter by the time initView ran.
         */
        boolean presenterInInitView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be in place before super.onCreate builds the activity's views.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected BasePresenter getPresenter() {
            return noPresenter ? null : new BasePresenter<GuideActivity, BaseModel>(this, new BaseModel());
        }

        @Override
        protected void initView() {
            presenterInInitView = mPresenter != null;
        }

        @Override
        public void getNextFragmetn(FragmentBean bean) {
            // With steps = 3, indices 0, 1 and 2 each get a new StepFragment and index 3 gets
            // null; the title is set either way.
            bean.fragment = bean.index < steps ? new StepFragment() : null;
            bean.title = "Step " + bean.index;
        }
    }

    public static class StepFragment extends BaseGuideFragment<BasePresenter> {
        @Override
        protected int getLayoutId() {
            // Uses a framework layout, so the fragment needs no layout resource of its own.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected BasePresenter getPresenter() {
            // The presenter is built with a null view; the tests only check its identity and its
            // resume state.
            return new BasePresenter<BaseView, BaseModel>(null, new BaseModel());
        }

        /**
         * Package-level accessor, so the tests can read the protected mPresenter.
         */
        BasePresenter presenter() {
            return mPresenter;
        }
    }

    /**
     * Built but not yet created; each test calls setup() to take it through create, start and
     * resume.
     */
    private final ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class);

    @After
    public void tearDown() {
        GuideActivity.noPresenter = false;
        GuideActivity.steps = Integer.MAX_VALUE;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions posted by toNext
        // and toPrev.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(GuideActivity a) {
        return ((CommonTitleBar) a.findViewById(R.id.view_title_bar)).getCenterTextView().getText().toString();
    }

    @Test
    public void wizardMovesToNextAndPreviousStepAndTitleBarBackCloses() {
        GuideActivity a = controller.setup().get();
        idle();
        // The first step, index 0, is expected to be shown by setup alone.
        assertEquals("Step 0", title(a));
        a.toNext();
        idle();
        assertEquals("Step 1", title(a));
        // Fragments are tagged "fragment" plus their index; moving forward hides the earlier one
        // and keeps it.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("fragment0").isHidden());
        assertFalse(a.getSupportFragmentManager().findFragmentByTag("fragment1").isHidden());
        a.toPrev();
        idle();
        assertEquals("Step 0", title(a));
        // Going back leaves only one fragment, so the later step is removed rather than hidden.
        assertEquals(1, a.getFragmentSize());
        assertFalse(a.getSupportFragmentManager().findFragmentByTag("fragment0").isHidden());
        ((CommonTitleBar) a.findViewById(R.id.view_title_bar)).getLeftImageButton().performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void wizardKeepsTheLastStepWhenNoneFollowsAndGoesBackFromARemovedStep() {
        // Limits the wizard to three steps, so the third toNext below asks for index 3 and gets no
        // fragment.
        GuideActivity.steps = 3;
        GuideActivity a = controller.setup().get();
        // Two calls in a row before any idle; both are expected to apply, reaching index 2.
        a.toNext();
        a.toNext();
        idle();
        a.toNext();
        idle();
        // Index 3 had no fragment, so the wizard stays on step 2 with three fragments in place.
        assertEquals("Step 2", title(a));
        assertEquals(2, a.getCurrentIndex());
        assertEquals(3, a.getFragmentSize());

        // Removing the last step and then pressing back is expected to show step 1 and drop
        // fragment2 altogether.
        a.toRemoveLast();
        a.onBackPressed();
        idle();
        assertEquals("Step 1", title(a));
        assertFalse(a.getSupportFragmentManager().findFragmentByTag("fragment1").isHidden());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment2"));
    }

    @Test
    public void stepKeepsItsPresenterWhenItsViewIsBuiltAgain() {
        GuideActivity a = controller.setup().get();
        idle();
        FragmentManager fragments = a.getSupportFragmentManager();
        StepFragment step = (StepFragment) fragments.findFragmentByTag("fragment0");
        BasePresenter presenter = step.presenter();
        // Replacing the step with a new fragment on the back stack destroys its view but keeps the
        // fragment instance, so its presenter should pause.
        fragments.beginTransaction().replace(R.id.fragment, new StepFragment()).addToBackStack(null).commit();
        idle();
        assertFalse(presenter.isResume());
        // Popping the back stack rebuilds the old view; the same presenter must come back resumed,
        // not a new one.
        fragments.popBackStack();
        idle();
        assertSame(presenter, step.presenter());
        assertTrue(presenter.isResume());
    }

    @Test
    public void presenterFollowsTheActivityAndEmptyViewIsCached() {
        GuideActivity a = controller.setup().get();
        assertTrue(a.presenterInInitView);
        assertTrue(a.mPresenter.isResume());
        // The created activity is expected to register itself as the top activity.
        assertSame(a, XMActivityManager.getInstance().getTopActivity());
        // A one-element array, so the lambda can change the count.
        int[] clicks = {0};
        View empty = a.getEmptyView(0, "Retry", v -> clicks[0]++);
        Button reset = empty.findViewById(R.id.br_reset);
        assertEquals("Retry", reset.getText().toString());
        reset.performClick();
        assertEquals(1, clicks[0]);
        // A second call with other text returns the same cached view, so the first text and
        // listener stay.
        assertSame(empty, a.getEmptyView(0, "Other", null));
        controller.pause();
        assertFalse(a.mPresenter.isResume());
        controller.stop().destroy();
        assertNotSame(a, XMActivityManager.getInstance().getTopActivity());

        // A second activity with no presenter checks that the lifecycle still runs when mPresenter
        // is null.
        GuideActivity.noPresenter = true;
        ActivityController<GuideActivity> plain = Robolectric.buildActivity(GuideActivity.class).setup();
        XMActivityManager.getInstance().finishActivity(GuideActivity.class);
        assertTrue(plain.get().isFinishing());
        plain.pause().stop().destroy();
    }

    @Test
    public void permissionRequestReportsGrantedAndDenied() {
        GuideActivity a = controller.setup().get();
        List<String> results = new ArrayList<>();
        OnPermissionCallback callback = new OnPermissionCallback() {
            public void onAgreement() { results.add("granted"); }
            public void onRefuse() { results.add("refused"); }
        };
        // Robolectric reports CAMERA as denied until it is granted, so the first call gives
        // "refused" and the second gives "granted".
        a.requestPermission(callback, Manifest.permission.CAMERA);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.requestPermission(callback, Manifest.permission.CAMERA);
        assertEquals(List.of("refused", "granted"), results);

        // Only CAMERA has been granted, so onDenied receives RECORD_AUDIO, which lands at index 2
        // after the two earlier entries.
        PermissionsUtils.setPermission(a, new AcpListener() {
            public void onGranted() { results.add("all"); }
            public void onDenied(List<String> permissions) { results.addAll(permissions); }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.RECORD_AUDIO, results.get(2));
    }

    @Test
    public void refreshAndLoadMoreReachTheViewAndFinish() {
        GuideActivity a = controller.setup().get();
        // calls[0] counts refreshes and calls[1] counts load-more calls.
        int[] calls = {0, 0};
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int t) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            public int getItemCount() { return 0; }
        };
        BaseRefreshLoadView view = new BaseRefreshLoadView() {
            public void onRefresh() { calls[0]++; }
            public void onLoadMore() { calls[1]++; }
            public RecyclerView.Adapter getAdapter() { return adapter; }
            public boolean isEnableLoadMore() { return true; }
            public android.app.Activity getActivity() { return a; }
            public View getEmptyView(int resId, String text, View.OnClickListener listener) { return null; }
        };
        // The refresh layout wraps the recycler view and is set as content, so both are attached
        // to a window.
        SmartRefreshLayout refreshLayout = new SmartRefreshLayout(a);
        RecyclerView recyclerView = new RecyclerView(a);
        refreshLayout.addView(recyclerView);
        a.setContentView(refreshLayout);
        BaseRefreshLoadPresenter<BaseRefreshLoadView, BaseRefreshLoadModel> presenter =
                new BaseRefreshLoadPresenter<>(view, new BaseRefreshLoadModel());
        // Expected to give the recycler view the adapter that the view returns.
        presenter.initSmartRefreshLayout(recyclerView, refreshLayout);
        assertSame(adapter, recyclerView.getAdapter());

        presenter.autoRefresh();
        // Three seconds of looper time let the layout's animation and delayed callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, calls[0]);
        // A finish with true is expected to end the refresh.
        presenter.setRefreshLoadComplete(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(refreshLayout.isRefreshing());

        refreshLayout.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, calls[1]);
        presenter.setRefreshLoadComplete(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(refreshLayout.isLoading());
        // load-more is off after a finish with status false
        assertFalse(refreshLayout.autoLoadMore());
    }
}
