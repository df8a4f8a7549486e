/*
 * Builds a contact-us screen as a vertical list of five question rows, each pairing an icon with a
 * localized title, and shows an optional banner read from stored JSON. onCreateView fills the row
 * container in order, adding a divider after every row except the last. onConfigurationChanged
 * later finds rows by child index, so it depends on that exact interleaving. Each row's listener
 * either requires sign-in before opening an account page or opens a feedback form with a fixed
 * priority and subject. onResume refreshes the banner each time the fragment returns to the
 * foreground.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.fpfr.R;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackQuestionTempFragment extends FBYBaseFragment {
    /**
     * Stays null until onCreateView runs, which is why loadBanner checks it first.
     */
    private LiveText bannerView;
    /**
     * Built once on the first onCreateView and reused after that; its indices must match
     * questionIcons and the positions handled in OptionClickListener.
     */
    private String[] questionTitles = null;
    // 图标数组
    private int[] questionIcons = {
            R.drawable.icon_change_order,// 修改订单
            R.drawable.icon_late_order,// 订单迟到
            R.drawable.icon_order_problem,// 订单问题
            R.drawable.icon_app_problem,// APP问题
            R.drawable.icon_suggestion,// 建议
    };

    /**
     * Each row is tagged with its title, so bindQuestionItem and accessibility read the text back
     * from the tag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 组装问题item
        if (this.questionTitles == null) {
            // 选项
            this.questionTitles = new String[] {
                    getActivity().getResources().getString(R.string.CONTACT_US_CHANGE_ORDER),// 修改订单
                    getActivity().getResources().getString(R.string.CONTACT_US_ORDER_LATE),// 订单迟到
                    getActivity().getResources().getString(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM),// 订单问题
                    getActivity().getResources().getString(R.string.CONTACT_US_APP_PROBLEM),// APP问题
                    getActivity().getResources().getString(R.string.CONTACT_US_HAVE_SUGGESTION),// 建议
            };
        }

        // The layout is inflated with attachToRoot false; the fragment framework attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_feedbackquestiontemp, container, false);
        bannerView = (LiveText) rootView.findViewById(R.id.liveText);

        // update title style
        TextView title = (TextView) rootView.findViewById(R.id.contactUsQuestionTitle);
        // Null checks let layouts without this title or container still inflate without crashing.
        if (title != null) {
            if (LocaleUtils.isPL()) {
                title.setAllCaps(false);
                title.setGravity(Gravity.CENTER);
            }
        }

        LinearLayout optionLayout = (LinearLayout) rootView.findViewById(R.id.contactUsQuestionContainer);
        if (optionLayout != null) {
            // 逐个组装问题选项
            for (int i = 0; i < this.questionTitles.length; i++) {
                // Inflated with a null parent, so the row takes its size from the container once
                // addView runs.
                LinearLayout questionLayout = (LinearLayout) View.inflate(getActivity(), R.layout.contact_us_item, null);
                if (questionLayout != null) {
                    // The tag must be set before bindQuestionItem runs, because that method reads
                    // the title from the tag.
                    questionLayout.setTag(questionTitles[i]);
                    questionLayout.setOnClickListener(new OptionClickListener(i));
                    bindQuestionItem(questionLayout, i);
                    optionLayout.addView(questionLayout);

                    // draw a separate line
                    if (i == 0) {
                        // 当前选项是第一行：设置顶部背景并添加分割线
                        questionLayout.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                        // Children end up as row, divider, row, divider and so on, so with five
                        // titles row i sits at child index 2*i, and the last row sits at 8 with no
                        // divider after it. With a single title only the top-background branch
                        // runs.
                        addDivider(optionLayout);
                    } else if (i == questionTitles.length - 1) {
                        // 当前选项是最后一行：设置底部背景，不加分割线
                        questionLayout.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                    } else {
                        // 其他选项：添加分割线
                        addDivider(optionLayout);
                    }
                }
            }
        }
        return rootView;
    }

    /**
     * Index selects the icon from questionIcons, and the text comes from the tag set by the
     * caller, so the icon order and the title order must agree.
     */
    private void bindQuestionItem(LinearLayout questionItem, int index) {
        // 问题icon
        ImageView icon = (ImageView) questionItem.findViewById(R.id.contactUsQuestionIcon);
        icon.setImageResource(questionIcons[index]);
        // 问题title
        TextView text = (TextView) questionItem.findViewById(R.id.contactUsQuestionText);
        text.setText(questionItem.getTag().toString());

        questionItem.setContentDescription(questionItem.getTag().toString());
    }

    /**
     * Changes only the text of the existing rows, so the fragment is not rebuilt on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View rootView = this.getView();
        // Returns early when the view has not been created or has already been destroyed.
        if (rootView == null)
            return;

        // Any exception, such as a null child from getChildAt, is printed and logged rather than
        // thrown.
        try {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.contactUsQuestionContainer);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Child 4 is the third row (index 2*2), the order-problem title. Line breaks
                // become spaces so the text fits on one line in the wider layout.
                TextView text = (TextView) layout.getChildAt(4).findViewById(
                        R.id.contactUsQuestionText);
                text.setText(questionTitles[2].replace("\n", " "));

                // Child 6 is the fourth row (index 2*3), the app-problem title.
                text = (TextView) layout.getChildAt(6).findViewById(R.id.contactUsQuestionText);
                text.setText(questionTitles[3].replace("\n", " "));
            }

            // Puts back the original titles, line breaks included, after a return to portrait.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                TextView text = (TextView) layout.getChildAt(4).findViewById(
                        R.id.contactUsQuestionText);
                text.setText(questionTitles[2]);

                text = (TextView) layout.getChildAt(6).findViewById(R.id.contactUsQuestionText);
                text.setText(questionTitles[3]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.d(this.getClass().getSimpleName(), ex.getLocalizedMessage());
        }
    }

    /**
     * Reloads the banner on every resume, so changes to the stored banner JSON show up without
     * recreating the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadBanner();
    }

    /**
     * Holds the row index given when the row was built. That index chooses the destination, so
     * reordering questionTitles changes where each row leads.
     */
    private final class OptionClickListener implements View.OnClickListener {
        private int position = 0;

        public OptionClickListener(int pos) {
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            // Rows 0 and 1 need a signed-in account. When nobody is signed in, the sign-in screen
            // receives the target page name in ForwardPage, with SelectPage set to 1.
            if (this.position == 0) {
                if (AccountManager.hasLogin()) {
                    Intent intent = new Intent(getActivity(), FeedbackQuestionTempActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);// 淡入效果
                }else{
                    Intent intent = new Intent(getActivity(), SigninActivity.class);
                    intent.putExtra("ForwardPage", "FeedbackQuestionTempActivity");
                    intent.putExtra("SelectPage", 1);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);// 淡入效果
                }
            }else if (this.position == 1) {
                if (AccountManager.hasLogin()) {
                    Intent intent = new Intent(getActivity(), OrderHistoryActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Opens order history with the "reprint" state preselected and marks the
                    // source as the contact page.
                    intent.putExtra("select_order_state", "reprint");
                    intent.putExtra("from_where", "from_contact_us");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }else{
                    Intent intent = new Intent(getActivity(), SigninActivity.class);
                    intent.putExtra("ForwardPage", "OrderHistoryActivity");
                    intent.putExtra("SelectPage", 1);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);// 淡入效果
                }
            }else {
                // Rows 2 to 4 open the feedback form without a login check.
                Intent mintent = new Intent(getActivity(), FeedbackQuestionActivity.class);
                // 将获取的数据传递进intent
                mintent.putExtra("title", getResources().getString(R.string.TXT_FEEDBACKQUESTION_TITLE));

                // Empty defaults are sent as-is for any position that matches no case below.
                String priority = "";
                String subject = "";
                switch (this.position) {
                    case 1:
                        mintent.putExtra("tag", "WISMO");
                        break;
                    // For example, tapping the third row (position 2) sends priority "High",
                    // subject "Order Problem", type "New" and index 2.
                    case 2:// 订单问题
                        priority = "High";
                        subject = "Order Problem";
                        break;
                    case 3:// APP问题
                        //紧急
                        priority = "Urgent";
                        subject = "App Problem";
                        break;
                    case 4:// 建议
                        //可以缓缓
                        priority = "Low";
                        subject = "Suggestion";
                        break;
                }
                mintent.putExtra("priority", priority);
                mintent.putExtra("subject", subject);
                // With the type fixed to "New", this form always opens a new issue.
                mintent.putExtra("type", "New");

                // for new issue
                mintent.putExtra("index",this.position);
                mintent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(mintent);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);// 淡入效果
            }
        }
    }

    /**
     * Has nothing to free; the views are dropped along with the fragment's view.
     */
    @Override
    protected void release() {

    }

    /**
     * 添加分隔线
     *
     * @param layout 父容器
     */
    private void addDivider(LinearLayout layout) {
        // A plain view with a fixed height and the border colour serves as the separator line;
        // JsonUtils.dipToPixels(1) gives its height.
        TextView divider = new TextView(getActivity());
        divider.setHeight(JsonUtils.dipToPixels(1));// 分割线高度
        divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.contact_us_border));

        layout.addView(divider);
    }

    /**
     * Public so that other code can refresh the banner. It does nothing until onCreateView has set
     * bannerView.
     */
    public void loadBanner() {
        if (bannerView == null)
            return;

        // A missing key gives null and skips straight to hiding the banner.
        String bannersJSONStr = PreferenceStore.instance().getString("banners_on_contact_page", null);
        if (bannersJSONStr != null) {
            try {
                JSONObject bannersJSON = new JSONObject(bannersJSONStr);
                // Shows the banner only when the stored string parses as a JSON object. setBanner
                // receives the whole object together with the "emergency_banner" key.
                bannerView.setBanner(bannersJSON, "emergency_banner");
                bannerView.setVisibility(View.VISIBLE);
                // Returns here so the hide step below runs only when the key is absent or parsing
                // fails.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Hidden with GONE rather than INVISIBLE so it takes no space in the layout.
        bannerView.setVisibility(View.GONE);
    }
}
