/*
 * Bottom-anchored, full-width dialog that lists filter conditions in a grid and hands the tapped
 * one to a caller-supplied listener. newInstance puts the list into the arguments bundle, onCreate
 * reads it back, and onCreateView builds the grid adapter from it, so the list has to be there
 * before the view is built. Tapping a condition or the search button dismisses the dialog, and
 * onDismiss then forwards to the optional dismiss listener. The overrides from onResume onward
 * call the default implementation first and then report the fragment's state to analytics.
 */
package com.jalnevik.coincola.ui.wallet.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.common.ActionMenu;
import com.jalnevik.coincola.support.ViewAnimUtils;
import com.jalnevik.coincola.ui.wallet.adapter.FilterConditionAdapter;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

public class WalletDetailFilterDialog extends DialogFragment {
    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String EXTRA_CONDITIONS = "Conditions";
    /**
     * Filled only from the arguments, so create the dialog through newInstance. The adapter and
     * the item handler both read this one list.
     */
    private ArrayList<ActionMenu<String>> conditions;
    /**
     * Held only in memory, not in the arguments. A fragment that the system recreates starts with
     * this null until the caller sets it again.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private OnItemClickListener onItemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Unchecked cast. The bundle holds the ArrayList that newInstance stored as a
            // Serializable.
            conditions = (ArrayList<ActionMenu<String>>) arguments.getSerializable(EXTRA_CONDITIONS);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title area before the content is inflated. getDialog() returns the
        // dialog here when the fragment is shown as a dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_wallet_search_layout, container, false);
        // Applies the entry animation to the inflated root before it is returned.
        ViewAnimUtils.applyEnterAnim(rootView);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        rootView.findViewById(R.id.tv_search).setOnClickListener(this::onSearchClick);

        GridView gridView = rootView.findViewById(R.id.conditions_gv);
        // The adapter and the click handler share the list, so a grid position maps straight to an
        // index in conditions. For example, position 2 is the third condition.
        FilterConditionAdapter adapter = new FilterConditionAdapter(getActivity(), conditions);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses first, then notifies. The listener gets the clicked item after the
                // dialog has started closing, and onDismiss also fires for this close.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, conditions.get(position));
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
    }

    @SensorsDataInstrumented
    private void onSearchClick(View v) {
        // The search button only closes the dialog. Any follow-up happens through the dismiss
        // listener.
        dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Callback for a chosen condition. It receives the tapped grid cell and the matching entry
     * from the list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, ActionMenu<String> item);
    }

    /**
     * Stores the list in the arguments rather than a field, so the list is still there when the
     * system recreates the fragment.
     */
    public static WalletDetailFilterDialog newInstance(ArrayList<ActionMenu<String>> conditions) {
        WalletDetailFilterDialog fragment = new WalletDetailFilterDialog();
        Bundle b = new Bundle();
        b.putSerializable(EXTRA_CONDITIONS, conditions);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calls super first, then the caller's listener. The listener therefore also sees closes
        // from item taps and the search button, since both call dismiss.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the dialog window exists and is attached by then. Gravity BOTTOM
        // with MATCH_PARENT width pins the dialog to the screen's bottom edge across its full
        // width.
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.gravity = Gravity.BOTTOM;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(p);
        // The transparent window background lets the inflated layout's own background and shape
        // show instead of the default dialog frame.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

}
