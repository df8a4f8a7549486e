/*
 * Provides an editor screen for a dynamic product item, with a live preview canvas sized to half
 * the screen and one EditText row per caption underneath. Layout is posted after the view is
 * created or shown again: the canvas is built through DynamicPageBuilder, then each caption gets a
 * CaptionWatcher and a CaptionInputFilter, and the caption menu may be shown. Typed input is first
 * sanitized by the filter; the watcher then fits it to the slot, stores the fitted text, overflow
 * and validity in a CaptionTag, greys the overflow and pushes the fitted text to the preview. Menu
 * callbacks write font, colour and alignment into the focused watcher's tag and set the dirty
 * flag. Done saves every tag into the item's captions only if no tag is invalid, then returns to
 * the item preview.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.AssetDownloader;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.MDBaseEditTextFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuCallback;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuManager;
import com.zalrolix.screens.mydeals.upsell.menu.captionmenu.WDCaptionMenuTabView;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPageBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.SlotLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateBackdrop;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.MaskHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.TextTouchView;
import com.zalrolix.views.pcuview.PCUTextView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

/**
 * setItemId, and optionally setFocusedCaptionId, must be called before layout runs, because
 * layout, menu setup and saving all look up the item and its template by itemId.
 */
public class DynamicTextEditFragment extends MDBaseEditTextFragment {
    private View rootView;
    private FrameLayout container;
    /**
     * Looked up once in setItemId; this is the object saveCaptionChanges and the menu callbacks
     * read captions from and write them back to.
     */
    private DynamicItem item;
    /**
     * The instance made in bindViews is never added to the container; layoutCanvas replaces it
     * with the view from DynamicPageBuilder when the container has a non-zero size.
     */
    private PCUView pcuView;
    private LinearLayout captionListLayout;
    private ScrollView scrollView;
    private Button doneButton;

    /**
     * focusedCaptionId decides which row gets focus after a rebuild and which caption the menu
     * getters read; it changes whenever another caption EditText gains focus.
     */
    private String itemId, focusedCaptionId;
    /**
     * Captions are written back in saveCaptionChanges only while this is true; it is cleared when
     * the fragment is shown again and after a successful save.
     */
    private boolean dirty = false;
    /**
     * The row that caption menu changes (font, colour, alignment) are applied to.
     */
    private CaptionWatcher focusedWatcher;
    /**
     * Keyed by mask caption id, so two captions sharing an id would leave only the later watcher
     * in the map while both EditTexts keep their listeners.
     */
    protected HashMap<String, CaptionWatcher> watchers = new HashMap<>();
    /**
     * Created on the first showCaptionMenu call and reused afterwards, so its colour set is fixed
     * at that first creation.
     */
    private WDCaptionMenuManager captionMenuManager;

    /**
     * Per-row edit state, stored as the EditText's tag. text is the part that fits the slot,
     * remainder is the overflow, and valid false blocks Done. font, color and alignment hold menu
     * choices waiting to be saved; null or empty means unchanged.
     */
    public static class CaptionTag {
        public CaptionTag() {
            reset();
        }
        /**
         * Clears only the fitted text, remainder and validity; captionId and the menu choices
         * survive, so a style picked in the menu is kept while the user types.
         */
        public void reset() {
            valid = true;
            remainder = "";
            text = "";
        }
        String captionId;
        String remainder;
        String text;
        BaseTemplateItem font;
        String color;
        String alignment;
        boolean valid = true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Showing the fragment again clears the dirty flag and rebuilds the whole layout. Hiding it
     * detaches every watcher so text changes made while hidden no longer reach the preview. Any
     * exception is only logged.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                setDirty(false);
                scheduleLayout();
            } else {
                if (watchers.size() > 0) {
                    for (CaptionWatcher w : watchers.values()) {
                        w.detach();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MyDealsResources.LayoutRes.fragment_dynamic_text_edit, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        bindViews();
        // Layout is posted rather than run here because the container has no width yet, and
        // layoutCanvas does nothing at zero size.
        scheduleLayout();
        return rootView;
    }

    private void bindViews() {
        this.container = rootView.findViewById(MyDealsResources.IdRes.preview_container);
        this.captionListLayout = rootView.findViewById(MyDealsResources.IdRes.caption_list);
        scrollView = rootView.findViewById(MyDealsResources.IdRes.caption_scroll);
        this.pcuView = new PCUView(getContext());
    }

    /**
     * The menu is dismissed first; 200 ms later the host activity is asked to show the item
     * preview. The cast in openItem requires the host to be an MDUpsellTemplateActivity.
     */
    public void dismissCaptionMenu() {
        if (captionMenuManager != null) {
            captionMenuManager.dismiss(false);
        }
        new Handler().postDelayed(() -> openItem(), 200);
    }

    private void openItem() {
        ((MDUpsellTemplateActivity) getActivity()).showItemPreview(itemId);
    }

    /**
     * Order matters: an invalid caption shows a dialog and stops here. Setting dirty before saving
     * makes saveCaptionChanges write every tag even when no menu change marked the fragment dirty.
     */
    private void finishEditing() {
        if (!hasInvalidCaption()) {
            DeviceUtils.hideSoftKeyboard(getContext(), getView());
            setDirty(true);
            saveCaptionChanges();
            dismissCaptionMenu();
        }
    }

    /**
     * The Done button belongs to the host activity and is re-bound on every layout pass, so its
     * click listener is replaced each time.
     */
    private void setupDoneButton(DynamicProductManager.ProductConfig config) {
        doneButton = ((MDUpsellTemplateActivity) getActivity()).getActionButton();
        doneButton.setText(MyDealsResources.MyDealsStringIds.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });
        doneButton.setEnabled(true);
        UpsellScreenConfig upsellScreenConfig = DynamicProductManager.getInstance().getTemplateSlot("designer");
        // The CTA colour from the "designer" screen config is used only for FG-style configs that
        // give a non-empty colour; every other case gets white text.
        if ((config != null && config.isFgStyle) && !TextUtils.isEmpty(upsellScreenConfig.ctaButton.color)) {
            doneButton.setTextColor(DeviceUtils.colorWithHexString(upsellScreenConfig.ctaButton.color));
        } else {
            doneButton.setTextColor(Color.WHITE);
        }
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when no watcher exists yet, for example while the canvas is still loading;
     * onLoadComplete calls it again once the rows are built.
     */
    private void focusCaption() {
        if (focusedWatcher != null && focusedWatcher.editText != null) {
            focusedWatcher.editText.setFocusable(true);
            focusedWatcher.editText.requestFocus();
            DeviceUtils.showSoftKeyboard(getActivity(), focusedWatcher.editText);
        }
    }

    /**
     * Two posts in a row: first to the current thread's looper, then to the container's queue, so
     * layoutContent runs after the container has been measured and getWidth returns its real size.
     */
    private void scheduleLayout() {
        new Handler().post(() -> layoutAfterPost());
    }

    private void layoutAfterPost() {
        container.post(() -> layoutContent());
    }

    /**
     * The preview takes half the screen height, e.g. 1200 px on a 2400 px screen. The builder is
     * given the focused slot before the canvas is built. The menu is skipped, with zero padding,
     * only for FG templates or single-font single-colour templates that have no unfilled slots.
     */
    private void layoutContent() {
        int containerHeight = DeviceUtils.getScreenHeight(getActivity()) / 2;
        setContainerHeight(containerHeight);
        DynamicPageBuilder.getInstance().setSlotName(focusedCaptionId);
        layoutCanvas(container.getWidth(), containerHeight);
        // Rows are built from the captions the preview already holds; if there are none yet,
        // onLoadComplete builds them later.
        rebuildCaptionViews();
        focusCaption();
        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemId);
        if (((config != null && config.templateType == DynamicTemplateManager.TemplateKind.FGTemplate)
                || (template.getFonts().size() <= 1 && template.getTextColors().length <= 1))
                && DynamicProductManager.getInstance().getUnfilledSlots(template).isEmpty()) {
            rootView.setPadding(0, 0, 0, 0);
        } else {
            showCaptionMenu();
        }
        setupDoneButton(config);
    }

    /**
     * Layout the canvas based on container size
     */
    private void layoutCanvas(int w, int h) {
        // At zero width or height the container is left as it is and pcuView keeps its previous
        // instance.
        if (w > 0 && h > 0) {
            container.getLayoutParams().width = w;
            container.getLayoutParams().height = h;
            // Old canvases are removed first, since this runs every time the fragment is shown and
            // would otherwise stack preview views.
            container.removeAllViews();
            DynamicItem item = DynamicItemRepository.getInstance().findItem(itemId);
            DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemId);
            TemplateLayout templateSlot = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
            if (template != null && templateSlot != null) {
                int width = template.getWidth();
                int height = template.getHeight();
                SlotLayout slotLayout;
                // A named overlay chooses the slot layout by its id; without one, the layout is
                // chosen to match the template's own width and height.
                if (!TextUtils.isEmpty(templateSlot.getOverlay())) {
                    slotLayout = DynamicProductManager.getInstance().getSlotLayout(templateSlot.getOverlay(), template);
                } else {
                    slotLayout = DynamicProductManager.getInstance().getSlotLayoutForSize(width, height, template);
                }
                String slotName = slotLayout.id;
                // Copies the chosen slot geometry into an UpsellTemplate: size truncated to int,
                // bounds from the four edges, rotation, and a new list of the corners.
                UpsellTemplate tpl = new UpsellTemplate();
                tpl.width = (int) slotLayout.width;
                tpl.height = (int) slotLayout.height;
                tpl.bounds = new RectF(slotLayout.left, slotLayout.top, slotLayout.right, slotLayout.bottom);
                tpl.rotation = slotLayout.rotation;
                tpl.corners = new ArrayList<>(slotLayout.corners);

                // Slot data is built for the container's pixel size w by h, so the canvas is
                // scaled to the half-screen preview.
                HashMap<String, PCUView.SlotData> layoutMap = DynamicPageBuilder.getInstance().buildLayoutMap(itemId, slotName, w, h, tpl);
                ArrayList<String> imageSlots = DynamicPageBuilder.getInstance().getPhotoSlotNames(item.getTemplateId(), item.getLayoutId());
                ArrayList<String> mask = DynamicPageBuilder.getInstance().getMaskNames(item.getTemplateId(), item.getLayoutId());
                PCUView.ViewFlags flags = new PCUView.ViewFlags(true, true, false, false);
                pcuView = DynamicPageBuilder.getInstance().createView(getActivity(), itemId, layoutMap, imageSlots, mask, flags, new PCUView.ViewListener() {
                    @Override
                    public void onLoadStart(PCUView view) {
                        // Touch on the preview is turned off while it stays editable; caption text
                        // is changed only through the EditText rows below.
                        view.setEditable(true);
                        view.setEnabled(true);
                        view.setTouchEnabled(false);
                    }

                    @Override
                    public void onLoadComplete(PCUView view) {
                        // Rows are built here only if none exist yet, so a load that finishes
                        // after layoutContent already built them does not rebuild them and lose
                        // focus or typing state.
                        if (captionListLayout.getChildCount() <= 0 && watchers.isEmpty()) {
                            rebuildCaptionViews();
                            focusCaption();
                        }
                    }

                    @Override
                    public void onLoadFailed(PCUView view) {

                    }

                    @Override
                    public void onSlotClick(PCUView view, String slotName) {

                    }

                    @Override
                    public void onPhotoEdited(PCUView view, String slotName, MDPhotoEditHelper helper) {

                    }

                    @Override
                    public void onTextClick(PCUView view, String slotId) {

                    }
                });
                // Colour changes reported by the preview are passed to the menu as a hex string,
                // so its selected swatch follows the caption.
                pcuView.setRefreshCaptionColorCallBack(colorCode -> {
                    if (captionMenuManager != null) {
                        captionMenuManager.setSelectedColor(DeviceUtils.hexStringForColor(colorCode));
                    }
                });
                container.addView(pcuView);
            }
        }
    }

    /**
     * setLayoutParams is called so the new height triggers a relayout of the container.
     */
    private void setContainerHeight(int height) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = height;
        container.setLayoutParams(params);
    }

    /**
     * The item is looked up immediately, so the repository must already hold it when this is
     * called.
     */
    public void setItemId(String id) {
        this.itemId = id;
        item = DynamicItemRepository.getInstance().findItem(itemId);
    }

    public void setFocusedCaptionId(String captionId) {
        this.focusedCaptionId = captionId;
    }

    /**
     * Detaches every watcher before clearing the map so no stale listener stays on an EditText,
     * then removes all rows.
     */
    @Override
    protected void clearCaptionEditors() {
        if (watchers.size() > 0) {
            for (CaptionWatcher w : watchers.values()) {
                w.detach();
            }
        }
        watchers.clear();
        captionListLayout.removeAllViews();
    }

    /**
     * Builds one row per caption in the preview's caption map, in the map's iteration order,
     * skipping null views and views without a caption. Each row gets a watcher, an input filter
     * and the watcher's tag.
     */
    private void rebuildCaptionViews() {
        captionListLayout.removeAllViews();
        watchers.clear();
        // Focus is chosen again below: the row matching focusedCaptionId, otherwise the first row
        // built.
        focusedWatcher = null;
        Collection<PCUTextView> collection = pcuView.getCaptionMap().values();
        Iterator<PCUTextView> it = collection.iterator();
        CaptionWatcher firstWatcher = null;
        while (it.hasNext()) {
            final PCUTextView captionTextView = it.next();
            if (captionTextView == null) {
                continue;
            }
            final DynamicCaption caption = captionTextView.caption;
            if (caption == null) {
                continue;
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout view = (LinearLayout) inflater.inflate(MyDealsResources.LayoutRes.item_caption_edit, captionListLayout, false);
            final EditText editText = (EditText) view.getChildAt(0);
            editText.setTextSize(20.0F);
            MaskCaption2 maskCaption = captionTextView.maskCaption;
            // A centred mask caption forces centre gravity whatever alignment the caption itself
            // holds.
            setCaptionAlign(editText, maskCaption.centered ? MDBaseCaption.Alignment.CENTER : caption.getAlignment());
            // Multi-line captions get a fixed 100 dp row and a multi-line input type; single-line
            // rows wrap their content and scroll horizontally.
            if (maskCaption.isMultiline()) {
                editText.setSingleLine(false);
                editText.setHorizontallyScrolling(false);
                editText.getLayoutParams().height = DeviceUtils.dipToPixels(100);
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                editText.setSingleLine();
                editText.setHorizontallyScrolling(true);
                editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // The only caption, or the last one in iteration, shows a Done key that triggers
                // finishEditing through onEditorAction. For example, with three captions the first
                // two show Next and the third shows Done.
                if (pcuView.getCaptionMap().size() == 1 || !it.hasNext()) {
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                } else {
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                }
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
            // Font is looked up by the caption's font key in the template. If it is not found, the
            // typeface comes from the mask font name and the text size stays at 20.
            BaseTemplateItem font = DynamicProductManager.getInstance()
                    .findBaseTemplateItem(caption.getFontKey(), DynamicProductManager.getInstance().getTemplate(itemId));
            if (font == null) {
                editText.setTypeface(AssetDownloader.getInstance().loadTypeface(maskCaption.fontName));
            } else {
                applyFontSize(editText, font);
                editText.setTypeface(font.getTypeface());
            }
            // Saved text is shown when the user has edited the caption or it already has text;
            // otherwise the mask's default text is shown.
            if (caption.isUserEdited() || !TextUtils.isEmpty(caption.getText())) {
                editText.setText(caption.getText());
            } else {
                editText.setText(maskCaption.defaultText);
            }
            editText.setTextColor(Color.BLACK);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The scroll view is stopped from intercepting the gesture so the row itself
                    // receives it; interception is allowed again on UP, unless the tap cleared the
                    // text.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // a tap on the trailing drawable clears the text
                        if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width() * 2
                                + DeviceUtils.dp2px(5))) {
                            editText.setText("");
                            return true;
                        } else if (captionMenuManager != null) {
                            // A tap elsewhere in the row selects the menu's first tab.
                            captionMenuManager.selectTab(null, 0);
                        }
                        scrollView.requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
            editText.setOnEditorActionListener((textView, actionId, event) -> onEditorAction(textView, actionId, event));
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus changes move focusedWatcher and focusedCaptionId to this row, so later
                    // menu changes apply to the caption being typed in.
                    if (hasFocus && v.getTag() != null && v.getTag() instanceof CaptionTag) {
                        CaptionTag tag = (CaptionTag) v.getTag();
                        CaptionWatcher watcher = watchers.get(tag.captionId);
                        if (watcher != null && watcher != focusedWatcher) {
                            focusedWatcher = watcher;
                            focusedCaptionId = tag.captionId;
                        }
                    }
                }
            });
            // Default text that the user has not edited is fully selected, so the first keystroke
            // replaces it.
            selectText(editText, maskCaption.defaultText, caption);
            captionListLayout.addView(view);
            // The watcher and filter are attached after setText, so the preloaded text is neither
            // re-fitted nor sanitized.
            CaptionWatcher watcher = new CaptionWatcher(captionTextView, editText, caption, maskCaption);
            watchers.put(maskCaption.id, watcher);
            editText.addTextChangedListener(watcher);
            editText.setFilters(new InputFilter[]{new CaptionInputFilter(editText, caption, maskCaption)});
            // The tag is the watcher's own CaptionTag instance, so hasInvalidCaption and
            // saveCaptionChanges read the live fitting state through getTag.
            editText.setTag(watcher.tag);
            if (firstWatcher == null) {
                firstWatcher = watcher;
            }
            if (TextUtils.equals(focusedCaptionId, maskCaption.id)) {
                focusedWatcher = watcher;
            }
        }
        if (focusedWatcher == null) {
            focusedWatcher = firstWatcher;
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            finishEditing();
        }
        // Returning false lets the default editor action still run, such as Next moving focus to
        // the following row.
        return false;
    }

    private void setCaptionAlign(EditText editText, MDBaseCaption.Alignment align) {
        editText.setGravity(align.getGravity());
    }

    /**
     * Example: with default "Your text" and an unedited caption showing it, the whole text is
     * selected; in every other case the cursor is put at the end.
     */
    private void selectText(EditText text, String defaultText, DynamicCaption caption) {
        if (!caption.isUserEdited() && ((caption.getText() != null && caption.getText().equals(defaultText))
                || text.getText() != null && defaultText.equals("" + text.getText()))) {
            text.selectAll();
        } else {
            text.setSelection(text.getText().length());
        }
    }

    /**
     * Reports true when DeviceUtils' emoji removal, using the region flag, changes the string;
     * empty or null input gives false.
     */
    private boolean containsEmoji(String str) {
        if (!TextUtils.isEmpty(str)) {
            String safeStr = null;
            safeStr = DeviceUtils.removeIllegalCharactorEmoji(str, RegionUtils.isPL());
            if (safeStr != null && !safeStr.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops each character whose directionality is right-to-left, Arabic right-to-left, RLE or
     * RLO, so right-to-left letters go as well as the controls. For example, "a" + Hebrew alef +
     * "b" becomes "ab". An empty result is returned as "".
     */
    private String stripBidiControls(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    && Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    && Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                    && Character.getDirectionality(ch) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                sb.append(ch);
            }
        }
        if (sb.length() <= 0) {
            return "";
        }
        return sb.toString();
    }
    /**
     * Emoji are removed first, then illegal characters. If containsEmoji still finds some in the
     * result and the caption font is not Arial, the caption font is switched to Arial and the
     * fragment is marked dirty. The filter compares the returned text with its input.
     */
    private String sanitizeText(EditText editText, String text, DynamicCaption caption, MaskCaption2 maskCaption) {

        String sanitizedText = null;
        sanitizedText = DeviceUtils.removeEmoji(text);
        if (!TextUtils.isEmpty(sanitizedText)) {
            sanitizedText = DeviceUtils.removeIllegalCharactor(sanitizedText);
        }
        String font = caption.getFontKey();
        // Emoji case: select a safe font
        if (!TextUtils.isEmpty(sanitizedText) && containsEmoji(sanitizedText)
                && !font.equalsIgnoreCase(MugCaption.Font.Arial.getValue())) {
            if (maskCaption != null) {
                // The row's typeface is reloaded from the mask font name while the caption's
                // stored font becomes Arial.
                editText.setTypeface(AssetDownloader.getInstance().loadTypeface(maskCaption.fontName));
            }
            try {
                caption.setFontName(MugCaption.Font.Arial.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setDirty(true);
        }
        return sanitizedText;
    }

    /**
     * One per caption row; afterTextChanged does all the work, fitting the text to the slot,
     * colouring the overflow and updating the preview.
     */
    class CaptionWatcher implements TextWatcher {
        private ForegroundColorSpan blackSpan;
        private ForegroundColorSpan graySpan;
        DynamicCaption caption;
        MaskCaption2 captionStyle;
        String previousColor;
        EditText editText;
        PCUTextView captionView;
        CaptionTag tag = new CaptionTag();
        /**
         * Makes sure default text is stripped out of the input at most once for each watcher.
         */
        boolean autoTrimmed = false;

        public CaptionWatcher(PCUTextView view, EditText editText, DynamicCaption caption, MaskCaption2 captionStyle) {
            this.captionView = view;
            this.editText = editText;
            this.caption = caption;
            this.captionStyle = captionStyle;
            this.tag.captionId = captionStyle.id;
            // The tag starts with the row's initial text, so a row that is never typed in still
            // saves its shown text.
            this.tag.text = editText.getText().toString();
        }

        /**
         * Only the text listener is removed; the input filter and the tag stay on the EditText.
         */
        public void detach() {
            editText.removeTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Handles typing next to unselected default text. For example, with default "Your
            // name", typing "A" at the end gives "Your nameA", which is trimmed to "A". The
            // listener is removed around setText so this method is not re-entered.
            if (!caption.isUserEdited() && !TextUtils.isEmpty(captionStyle.defaultText)
                    && s.toString().contains(captionStyle.defaultText)
                    && !s.toString().equals(captionStyle.defaultText) && !autoTrimmed) {
                text = s.toString().replace(captionStyle.defaultText, "");
                s = Editable.Factory.getInstance().newEditable(text);
                editText.removeTextChangedListener(this);
                editText.setText(text);
                editText.setSelection(text.length());
                editText.addTextChangedListener(this);
                autoTrimmed = true;
            }

            previousColor = caption.getColor();

            MaskHelper.MaskResult result = null;
            // Measuring uses the font chosen in the menu if there is one, otherwise the caption's
            // font with the mask font as a fallback.
            if (!TextUtils.isEmpty(s.toString())) {
                tag.reset();
                // update caption view
                String fittingText = null;
                if (captionView.getCaptionView() != null) {
                    result = captionView.getCaptionView().measureCaption(caption, text,
                            tag.font != null ? tag.font : findCaptionFont(captionStyle, caption), true);
                }
                // double enforcement
                int max = captionStyle.maxLength;
                if (max != -1) {// non free style max length
                    if (text.length() > max) { // beyond the max
                        // Example: max 10 and "Happy Birthday" (14 characters) gives fitting text
                        // "Happy Birt" and remainder "hday".
                        fittingText = text.substring(0, max);
                    } else {
                        fittingText = text;
                    }
                } else if (result != null) {
                    fittingText = result.text;
                }

                if (!TextUtils.isEmpty(fittingText)) {
                    if (!text.equals(fittingText)) {
                        String remainder = text.substring(fittingText.length());
                        // Any overflow at all makes the caption invalid, which blocks Done.
                        tag.valid = remainder.length() <= 0 ? true : false;
                        // check if last char in text and first char in remainder form a single emoji
                        char first = remainder.charAt(0);
                        char last = fittingText.charAt(fittingText.length() - 1);
                        char[] emojiChars = new char[] { last, first };
                        if (DeviceUtils.isEmojiString(String.valueOf(emojiChars))) {
                            // Moving one character keeps a two-char emoji together, so the fitted
                            // text can end up one character longer than max.
                            fittingText += first;
                            if (remainder.length() >= 1) {
                                remainder = remainder.substring(1);
                            }
                        }
                        tag.text = fittingText;
                        tag.remainder = remainder;
                    } else {
                        // the text fits, but a multiline caption may still overflow
                        if ((!captionStyle.isMultiline() || result == null || !result.overflow)) {
                            tag.valid = true;
                        } else {
                            tag.valid = false;
                        }
                        tag.text = text;
                    }
                }
            } else {
                // Empty text is always valid, with nothing fitted and no overflow.
                tag.valid = true;
                tag.text = "";
                tag.remainder = "";
            }
            if (blackSpan != null) {
                // clear span
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan sp : spans) {
                    s.removeSpan(sp);
                }
            }
            if (graySpan != null) {
                // clear span
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan sp : spans) {
                    s.removeSpan(sp);
                }
            }
            if (blackSpan == null) {
                blackSpan = new ForegroundColorSpan(Color.BLACK);
            } else if (blackSpan.getForegroundColor() != Color.BLACK) {
                // clear span
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan sp : spans) {
                    s.removeSpan(sp);
                }
                // reset span
                blackSpan = new ForegroundColorSpan(Color.BLACK);
            }
            // The fitted prefix is coloured black; when there is overflow, the rest is greyed and
            // the row background is dimmed, otherwise the normal caption background is restored.
            s.setSpan(blackSpan, 0, tag.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!tag.valid) {
                if (graySpan == null) {
                    graySpan = new ForegroundColorSpan(getResources().getColor(MyDealsResources.ColorRes.wd_dim_text));
                }
                s.setSpan(graySpan, tag.text.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((View) editText.getParent()).setBackgroundResource(MyDealsResources.ColorRes.wd_dim_text);
            } else {
                ((View) editText.getParent()).setBackgroundResource(MyDealsResources.ColorRes.caption_background);
            }
            // The preview receives only the fitted text and the measurement, which is null for
            // empty text or when no caption view exists.
            captionView.updateText(tag.text, result);
        }
    }

    /**
     * If sanitizing changes the inserted chunk at all, the whole chunk is rejected by returning
     * "", not only the offending characters. Bidi-stripped text replaces the chunk, and a null
     * return keeps the input unchanged.
     */
    private class CaptionInputFilter implements InputFilter {
        private EditText editText;
        private DynamicCaption caption;
        private MaskCaption2 maskCaption;
        public CaptionInputFilter(EditText editText, DynamicCaption caption, MaskCaption2 maskCaption) {
            this.editText = editText;
            this.caption = caption;
            this.maskCaption = maskCaption;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the newly inserted range is checked; text already in the field is not looked
            // at.
            String input = source.subSequence(start, end).toString();
            String sanitizeText = sanitizeText(editText, input, caption, maskCaption);
            if (!input.equals(sanitizeText)) {
                return "";
            }
            String bidiCleaned = stripBidiControls(sanitizeText);
            if (!sanitizeText.equals(bidiCleaned)) {
                return bidiCleaned;
            }
            // Keep original input
            return null;
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Tries the caption's font key first, then the mask caption's font id; it returns null if
     * neither is in the template.
     */
    private BaseTemplateItem findCaptionFont(MaskCaption2 maskCaption, DynamicCaption caption) {
        BaseTemplateItem font = DynamicProductManager.getInstance().findBaseTemplateItem(caption.getFontKey(),
                DynamicProductManager.getInstance().getTemplate(itemId));
        if (font != null) {
            return font;
        } else {
            return DynamicProductManager.getInstance().findBaseTemplateItem(maskCaption.fontId,
                    DynamicProductManager.getInstance().getTemplate(itemId));
        }
    }

    /**
     * For each row, the tag's fitted text and pending alignment and font are written into the
     * caption, which is then stored on the item. A non-empty tag colour only signals a change: the
     * value saved is the preview caption view's current text colour. A JSONException stops the
     * loop and leaves dirty set.
     */
    private void saveCaptionChanges() {
        if (dirty) {
            try {
                for (CaptionWatcher w : watchers.values()) {
                    CaptionTag tag = (CaptionTag) w.editText.getTag();
                    if (w.captionView == null) {
                        continue;
                    }
                    DynamicCaption caption = w.captionView.caption;
                    if (caption == null || tag == null) {
                        continue;
                    }
                    caption.setEdited(true);
                    caption.setText(tag.text);
                    if (!TextUtils.isEmpty(tag.alignment)) {
                        caption.setAlignment(MDBaseCaption.Alignment.fromString(tag.alignment));
                    }
                    if (!TextUtils.isEmpty(tag.color)) {
                        TextTouchView textTouchView = w.captionView.getCaptionView();
                        if (textTouchView != null) {
                            try {
                                caption.setColor(DeviceUtils.hexStringForColor(textTouchView.getTextColor()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    if (tag.font != null) {
                        caption.setFontName(tag.font.getName());
                        caption.setFontKey(tag.font.getId());
                    }
                    item.setCaption(caption);
                }
                setDirty(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first invalid tag shows the dialog and returns true, so finishEditing saves nothing.
     */
    private boolean hasInvalidCaption() {
        for (CaptionWatcher w : watchers.values()) {
            CaptionTag tag = (CaptionTag) w.editText.getTag();
            if (tag != null && !tag.valid) {
                showInvalidDialog();
                return true;
            }
        }
        return false;
    }

    private void showInvalidDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(MyDealsResources.MyDealsStringIds.invalid_caption_title)
        .setMessage(MyDealsResources.MyDealsStringIds.invalid_caption_message)
        .setPositiveButton(MyDealsResources.MyDealsStringIds.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
    /**
     * The menu is skipped when the "edit_text" config has its font menu disabled and the template
     * is a UTD template with unfilled slots. An existing menu manager is dismissed and then shown
     * again with fresh caption items.
     */
    public void showCaptionMenu() {
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemId);
        UpsellScreenConfig config = DynamicProductManager.getInstance().getTemplateSlot("edit_text");
        UpsellScreenConfig.MenuConfig fontMenu = config.menus.get("font_menu");
        boolean fontMenuEnabled = fontMenu != null && fontMenu.enabled;
        if (!fontMenuEnabled && (!DynamicProductManager.getInstance().getUnfilledSlots(template).isEmpty()
                    && template.getVersion() == DynamicTemplateManager.TemplateKind.UTDTemplate)) {
                return;
        }
        if (captionMenuManager != null) {
            captionMenuManager.dismiss(false);
        }
        if (captionMenuManager == null) {
            // Backdrop hex colours replace the template's text colours when there are any;
            // null becomes an empty array.
            int[] colors = DynamicProductManager.getInstance().getTextColors(template);
            TemplateLayout templateSlot = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
            TemplateBackdrop backdrop = templateSlot.findTheme(item.getBackgroundId());
            if (backdrop != null && backdrop.textColors != null && backdrop.textColors.size() > 0) {
                colors = new int[backdrop.textColors.size()];
                for (int i = 0; i < backdrop.textColors.size(); i++) {
                    colors[i] = DeviceUtils.colorWithHexString(backdrop.textColors.get(i));
                }
            }
            captionMenuManager =
                    new WDCaptionMenuManager(getActivity(), colors != null ? colors : new int[] {},
                            new CaptionMenuListener(), true, false, false, false);
        }

        // The menu's caption items are the template's unfilled slots, read again on every call.
        captionMenuManager.setTabAnimDelayMillis(50);
        captionMenuManager.setCaptionItems(DynamicProductManager.getInstance().getUnfilledSlots(template));
        captionMenuManager.show(getActivity(), false, null);

        // Bottom padding of the tab height keeps the caption rows from sitting under the menu
        // tabs.
        rootView.setPadding(0, 0, 0, DeviceUtils.dp2px(WDCaptionMenuTabView.TAB_HEIGHT));
    }

    /**
     * A font size of zero or less falls back to 20, the same default size the rows start with.
     */
    private void applyFontSize(EditText editText, BaseTemplateItem font) {
        int size = font.getFontSize();
        if (size <= 0) {
            size = 20;
        }
        editText.setTextSize(size);
    }
    /**
     * Connects the caption menu to the focused row: setters store pending choices in its tag and
     * update the preview, and getters read the focused caption from the item.
     */
    private class CaptionMenuListener implements CaptionMenuCallback {

        @Override
        public void onCaptionMenuOpened() {
            if (getActivity() != null) {
                DeviceUtils.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                // An opened menu only needs room for its tab strip, so padding is the tab height.
                rootView.setPadding(0, 0, 0, DeviceUtils.dp2px(WDCaptionMenuTabView.TAB_HEIGHT));
            }
        }

        @Override
        public void onFontChanged(BaseTemplateItem templateFont, BaseTemplateItem textViewFont) {
            // update caption view
            if (focusedWatcher != null) {
                // The font is stored in the tag both for saving and for measuring in
                // afterTextChanged.
                focusedWatcher.tag.font = templateFont;
                if (focusedWatcher.captionView != null) {
                    focusedWatcher.captionView.setCaptionFont(templateFont);
                }
                if (focusedWatcher.editText != null) {
                    applyFontSize(focusedWatcher.editText, templateFont);
                    focusedWatcher.editText.setTypeface(templateFont.getTypeface());
                    if (!TextUtils.isEmpty(focusedWatcher.editText.getText())) {
                        // Setting the text to itself runs the filter and watcher again, so the
                        // text is re-fitted with the new font, and the cursor is put back at the
                        // end.
                        focusedWatcher.editText.setText(focusedWatcher.editText.getText());
                        focusedWatcher.editText.setSelection(focusedWatcher.editText.getText().length());
                    }
                }
            }
            setDirty(true);
        }

        @Override
        public void onColorChanged(String color) {
            if (focusedWatcher != null) {
                // The colour is kept as a hex string in the tag; the preview gets the parsed
                // colour.
                focusedWatcher.tag.color = color;
                if (focusedWatcher.captionView != null) {
                    focusedWatcher.captionView.setCaptionColor(DeviceUtils.colorWithHexString(color));
                }
            }
            setDirty(true);
        }

        @Override
        public void onAlignChanged(MDBaseCaption.Alignment align) {
            if (focusedWatcher != null) {
                // Alignment is kept as its string value, and saveCaptionChanges turns it back with
                // fromString.
                focusedWatcher.tag.alignment = align.getValue();
                if (focusedWatcher.captionView != null) {
                    focusedWatcher.captionView.setCaptionAlign(align);
                }
                if (focusedWatcher.editText != null) {
                    setCaptionAlign(focusedWatcher.editText, align);
                }
            }
            setDirty(true);
        }

        @Override
        public void onStyleChanged(MDBaseCaption.TextStyle textStyle) {}

        @Override
        public void onCaptionMenuClosed() {
            DeviceUtils.hideSoftKeyboard(getContext(), getView());
            // When the menu closes, padding grows to the tab strip plus the panel height.
            rootView.setPadding(0, 0, 0, DeviceUtils.dp2px(WDCaptionMenuTabView.TAB_HEIGHT + WDCaptionMenuTabView.PANEL_HEIGHT));
        }

        /**
         * Fallback order: the caption's own colour, then the backdrop colour, then the mask layer
         * colour for the focused caption. Storing the result in the tag means a later save writes
         * a colour even if the user picked none.
         */
        @Override
        public String getCaptionColor() {
            DynamicCaption caption = item.getCaptionById(focusedCaptionId);
            String color = caption.getColor();
            if (TextUtils.isEmpty(color)) {
                TemplateLayout templateSlot = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
                TemplateBackdrop backdrop = templateSlot.findTheme(item.getBackgroundId());
                if (backdrop != null && !TextUtils.isEmpty(backdrop.color)) {
                    color = backdrop.color;
                } else {
                    color = DeviceUtils.hexStringForColor(templateSlot.findMaskLayer(focusedCaptionId).color);
                }
            }
            if (focusedWatcher != null) {
                focusedWatcher.tag.color = color;
            }
            return color;
        }

        @Override
        public MDBaseCaption.TextStyle getTextStyle() {
            return null;
        }

        @Override
        public MDBaseCaption.Alignment getCaptionAlign() {
            // Reads the alignment saved on the item, not a pending choice in the tag.
            DynamicCaption caption = item.getCaptionById(focusedCaptionId);
            return caption.getAlignment();
        }

        @Override
        public BaseTemplateItem getCaptionFont() {
            // Looks up only by the caption's font key, with no fallback to the mask font id as
            // findCaptionFont has.
            DynamicCaption caption = item.getCaptionById(focusedCaptionId);
            return DynamicProductManager.getInstance().findBaseTemplateItem(caption.getFontKey(),
                    DynamicProductManager.getInstance().getTemplate(itemId));
        }
    }
}
