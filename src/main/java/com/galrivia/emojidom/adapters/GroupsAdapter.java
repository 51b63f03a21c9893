/*
 * Binds a two-level list of emoji packs: each group row shows a pack's name, icon and markers, and
 * each child row shows one pre-grouped row of up to five emoji slots taken from the pack's grouped
 * media. Group data comes from the shared PackUserOwns list passed in by the fragment, and every
 * click, long click and drag start is forwarded back to that fragment. A pack that qualifies for
 * the maker footer gets a single promotional child row instead of emoji rows. setImageResizer must
 * be called before rows are bound, because both emoji slots and group icons load their images
 * through it.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.fragments.FragmentTabEmojisCommon;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.tasks.ImageResizeWorker;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MyFont;
import com.galrivia.emojidom.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Adapter for an expandable list. The packs list is held by reference, so changes the fragment
 * makes to it show up after notifyDataSetChanged.
 */
public class GroupsAdapter extends BaseExpandableListAdapter {

    public static final String TAG = "GroupsAdapter";

    /**
     * Group data, indexed by group position. Each pack's grouped media supplies its child rows.
     */
    private ArrayList<PackUserOwns> mPackUserOwns;

    private Context mContext;
    private ImageResizeWorker mImageResizer;
    private LayoutInflater mInflater;
    /**
     * Fragment that receives all click, long-click and drag callbacks and owns the list view being
     * reordered.
     */
    private FragmentTabEmojisCommon mFragmentEmojiFree;

    /**
     * Regular face for group labels and the footer title. Black face for the footer's download
     * label.
     */
    private Typeface mGroupLabelTypeFace, mEmojiMakerBtnTitleTypeFace;

    /**
     * mIsNeedUpdateView marks that the last child view built was the maker footer.
     * mEmojidomMakerInstalled stays false until setEmojidomMakerInstalled is called, so until then
     * the footer is shown wherever it qualifies.
     */
    private boolean mIsNeedUpdateView = false, mEmojidomMakerInstalled;
    private final Logger mLogger = LogUtils.getLogger(TAG);

    public GroupsAdapter(FragmentTabEmojisCommon fragment, ArrayList<PackUserOwns> packUserOwns) {
        mContext = fragment.getActivity();
        mInflater = LayoutInflater.from(mContext);
        mPackUserOwns = packUserOwns;
        mGroupLabelTypeFace = MyFont.get(Constants.TextTypeFaces.ROBOTO_REGULAR.fileName);
        mEmojiMakerBtnTitleTypeFace = MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName);
        mFragmentEmojiFree = fragment;
    }

    /**
     * Returns one child row: the slice of the pack's media shown together in the five slots of a
     * single list item.
     */
    public List<MediaUserOwns> getChild(int groudPosition, int childPosition) {
        return mPackUserOwns.get(groudPosition).getGroupedMediaUserOwns().get(childPosition);
    }

    /**
     * Child and group ids are plain positions, so they change whenever packs are reordered;
     * hasStableIds reports false to match.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        EmojiGroupViewWrapper wrapper;
        int lastPostion = -1;
        // After a footer has been built, the next call sees lastPostion equal to groupPosition and
        // falls through to inflating a fresh emoji row. The footer view is never tagged with a
        // wrapper, so reusing it would leave the wrapper missing.
        if (mIsNeedUpdateView) {
            lastPostion = groupPosition;
        }
        /**
         * 1)Check if it's the first view on screen
         * 2)Check if we're on the significant group of elements
         * We create only 2 types of rows
         * A) Smiley's
         * B) Smiley Maker way to get more smileys
         */
        if (convertView != null && lastPostion != groupPosition) {
            mIsNeedUpdateView = false;
            wrapper = (EmojiGroupViewWrapper) convertView.getTag();
        } else {
            // A fresh row is tagged with its wrapper so later recycled views can skip the
            // findViewById lookups.
            convertView = mInflater.inflate(R.layout.smileys_list_item, null);
            wrapper = new EmojiGroupViewWrapper(convertView);
            convertView.setTag(wrapper);
        }
        PackUserOwns pack = getGroup(groupPosition);
        // The footer replaces the emoji row entirely. The freshly inflated footer is what gets
        // returned, and the wrapper prepared above goes unused for this call.
        if (isEmojimakerFooterNeeded(pack)) {
            convertView = mInflater.inflate(R.layout.smileys_list_item_emojimaker, null);
            mIsNeedUpdateView = true;
            TextView title = (TextView) convertView.findViewById(R.id.emojimaker_title);
            title.setTypeface(mGroupLabelTypeFace);

            TextView download = (TextView) convertView.findViewById(R.id.emojimaker_download);
            download.setTypeface(mEmojiMakerBtnTitleTypeFace);

            RelativeLayout downloadButton = (RelativeLayout) convertView.findViewById(R.id.button);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store page of the maker app through a plain view intent on the
                    // activity context.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galrivia.emojidommaker"));
                    mContext.startActivity(intent);
                }
            });
        } else {
            // The wrapper keeps the positions so its click handlers can look up the current row
            // data when a tap arrives rather than when the row was bound.
            wrapper.childPos = childPosition;
            wrapper.groupPos = groupPosition;
            List<MediaUserOwns> childs = getChild(groupPosition, childPosition);
            prepareViews(childs, wrapper, groupPosition);
        }
        return convertView;
    }

    private boolean isEmojimakerFooterNeeded(PackUserOwns pack) {
        // All three conditions must hold. For example, a maker pack whose only row contains just
        // the plus icon, with the maker app not installed, gets the footer.
        return isEmptyGroup(pack.getGroupedMediaUserOwns()) && pack.isEmojimaker() && !mEmojidomMakerInstalled;

    }

    /**
     * A group counts as empty when it has no rows, when its first row is empty, or when that row
     * holds only the plus icon. Only the first row is checked.
     */
    private boolean isEmptyGroup(List<List<MediaUserOwns>> mediaUserOwns) {
        if (mediaUserOwns == null || mediaUserOwns.isEmpty()) {
            return true;
        }
        List<MediaUserOwns> item = mediaUserOwns.get(0);
        return item.isEmpty() || (item.size() == 1 && item.get(0).isPlusIcon());
    }

    /**
     * Holds the five slot wrappers of one child row and handles taps on any slot, mapping the
     * tapped view back to its index in the row.
     */
    class EmojiGroupViewWrapper implements View.OnClickListener, View.OnLongClickListener {
        private int groupPos, childPos;

        public List<EmojiSingleViewWrapper> wrappersList;

        private EmojiGroupViewWrapper(View view) {
            wrappersList = new ArrayList<>();
            // Slots are added in layout order 1 to 5, so list index i corresponds to the i-th
            // media item of the row in prepareViews and in the click handlers.
            RelativeLayout layout = prepareLayout(view, R.id.smileysLayout1);
            EmojiSingleViewWrapper singleWrapper = new EmojiSingleViewWrapper(layout);
            wrappersList.add(singleWrapper);

            layout = prepareLayout(view, R.id.smileysLayout2);
            singleWrapper = new EmojiSingleViewWrapper(layout);
            wrappersList.add(singleWrapper);

            layout = prepareLayout(view, R.id.smileysLayout3);
            singleWrapper = new EmojiSingleViewWrapper(layout);
            wrappersList.add(singleWrapper);

            layout = prepareLayout(view, R.id.smileysLayout4);
            singleWrapper = new EmojiSingleViewWrapper(layout);
            wrappersList.add(singleWrapper);

            layout = prepareLayout(view, R.id.smileysLayout5);
            singleWrapper = new EmojiSingleViewWrapper(layout);
            wrappersList.add(singleWrapper);
        }

        private RelativeLayout prepareLayout(View view, int id) {
            RelativeLayout layout = (RelativeLayout) view.findViewById(id);
            layout.setBackgroundResource(R.drawable.selector_list_item);
            layout.setOnClickListener(this);
            layout.setOnLongClickListener(this);
            return layout;
        }

        @Override
        public void onClick(View v) {
            // Reads the row data again at tap time. A tap on a slot past the end of a short row
            // (for example slot 4 of a 3-item row) does nothing.
            List<MediaUserOwns> childs = getChild(groupPos, childPos);
            int innerChildPosition = getInnerChildPosition(wrappersList, v);
            if (childs.size() > innerChildPosition) {
                MediaUserOwns clickedEmoji = childs.get(innerChildPosition);
                // The plus icon asks the fragment to add media to this pack, identified by its
                // server id. Any other item is reported as an emoji tap.
                if (clickedEmoji.isPlusIcon()) {
                    PackUserOwns pack = mPackUserOwns.get(groupPos);
                    int serverId = pack.getServerId();
                    mFragmentEmojiFree.onPlusIconClick(serverId);
                } else {
                    mFragmentEmojiFree.onEmojiClick(clickedEmoji);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            List<MediaUserOwns> childs = getChild(groupPos, childPos);
            int innerChildPosition = getInnerChildPosition(wrappersList, v);
            // Returning false for an empty slot leaves the long press unconsumed.
            if (childs.size() <= innerChildPosition) {
                return false;
            }

            MediaUserOwns clickedEmoji = childs.get(innerChildPosition);
            PackUserOwns pack = mPackUserOwns.get(groupPos);
            // A long press on the plus icon behaves like a tap on it. A real emoji is passed along
            // with its pack.
            if (clickedEmoji.isPlusIcon()) {
                int serverId = pack.getServerId();
                mFragmentEmojiFree.onPlusIconClick(serverId);
            } else {
                mFragmentEmojiFree.onEmojiLongClick(clickedEmoji, pack);
            }
            return true;
        }

        /**
         * Matches by reference against each slot's root layout and returns -1 when the view
         * belongs to no slot.
         */
        private int getInnerChildPosition(List<EmojiSingleViewWrapper> list, View view) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).rootView == view) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * View holder for one emoji slot: the image plus the favorite and new-item indicators.
     */
    class EmojiSingleViewWrapper {
        public ImageView image;
        public ImageView indFavorite;
        public ImageView indNew;
        public View rootView;

        private EmojiSingleViewWrapper(View view) {
            rootView = view;
            image = (ImageView) view.findViewById(R.id.imgImage);
            indFavorite = (ImageView) view.findViewById(R.id.imgIndFavorite);
            indNew = (ImageView) view.findViewById(R.id.imgIndNew);
        }
    }

    /**
     * Fills all five slots from the row. Slots beyond the row's size are cleared, so a recycled
     * view never shows emojis from its previous row.
     */
    private void prepareViews(List<MediaUserOwns> mediaUserOwns, EmojiGroupViewWrapper groupWrapper, int groupPosition) {
        try {
            Iterator<MediaUserOwns> iterator = mediaUserOwns.listIterator();

            for (int i = 0; i < 5; i++) {
                EmojiSingleViewWrapper singleViewWrapper = groupWrapper.wrappersList.get(i);
                if (iterator.hasNext()) {
                    MediaUserOwns clickedEmoji = iterator.next();

                    // A favorite hides the new marker, so at most one indicator shows per slot.
                    boolean isFavorite = clickedEmoji != null && clickedEmoji.isFavorite();
                    int favoriteVisibility = isFavorite ? View.VISIBLE : View.INVISIBLE;
                    singleViewWrapper.indFavorite.setVisibility(favoriteVisibility);
                    boolean showNewMarker = clickedEmoji != null && clickedEmoji.isNew() && !isFavorite;
                    int newVisibility = showNewMarker ? View.VISIBLE : View.INVISIBLE;
                    singleViewWrapper.indNew.setVisibility(newVisibility);
                    // A null entry gets both indicators hidden, and its image is not touched.
                    if (clickedEmoji != null) {
                        if (!clickedEmoji.isPlusIcon()) {
                            // Image loading goes through the resizer, so mImageResizer must
                            // already be set.
                            mImageResizer.loadImage(clickedEmoji.getFilePath(), clickedEmoji.getCategory(), singleViewWrapper.image);
                        } else {
                            singleViewWrapper.image.setImageResource(R.drawable.icon_plus);
                        }
                    }
                } else {
                    singleViewWrapper.indFavorite.setVisibility(View.INVISIBLE);
                    singleViewWrapper.indNew.setVisibility(View.INVISIBLE);
                    singleViewWrapper.image.setImageBitmap(null);
                }
            }

        } catch (Exception e) {
            PackUserOwns packUserOwns = getGroup(groupPosition);
            packUserOwns.getMediaUserOwns().clear();
            packUserOwns.getGroupedMediaUserOwns().clear();
            packUserOwns.group();
            packUserOwns.addPlusIconIfNeeded(Utils.isAdultMediaContentAvailable());
            notifyDataSetChanged();
            mLogger.error("", e);
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        PackUserOwns pack = getGroup(groupPosition);
        int childs = pack.getGroupedMediaUserOwns().size();
        // Mirrors isEmojimakerFooterNeeded for a pack with no rows: it reports one child so
        // getChildView is called and can draw the footer.
        if (childs == 0 && pack.isEmojimaker() && !mEmojidomMakerInstalled) {
            return 1;
        }
        return childs;
    }

    @Override
    public PackUserOwns getGroup(int groupPosition) {
        return mPackUserOwns.get(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return mPackUserOwns.size();
    }

    public View getGroupView(final int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group row's holder is created once per inflated view and reused when the view is
        // recycled.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_group, null);
            convertView.setTag(new GroupViewWrapper(convertView));
        }
        convertView.destroyDrawingCache();
        final PackUserOwns packUserOwns = getGroup(groupPos);
        final GroupViewWrapper wrapper = (GroupViewWrapper) convertView.getTag();
        // Drag state is reset on every bind because a recycled view may still show the selected
        // handle and indicators from an earlier drag.
        wrapper.drag_handler.setSelected(false);
        wrapper.dragBottomIndicator.setVisibility(View.INVISIBLE);
        wrapper.dragTopIndicator.setVisibility(View.INVISIBLE);
        wrapper.groupLabel.setText(packUserOwns.getName());
        wrapper.groupLabel.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mFragmentEmojiFree.onGroupTitleLongClick(packUserOwns);
                return true;
            }
        });
        wrapper.groupLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFragmentEmojiFree.onGroupTitleClick(groupPos);
            }
        });
        wrapper.hdMarker.setVisibility(isHdMarkerVisible(packUserOwns) ? View.VISIBLE : View.GONE);
        wrapper.groupIndicator.setImageResource(packUserOwns.isExpanded() ? R.drawable.group_arrow_expanded
                : R.drawable.group_arrow_collapsed);
        wrapper.listLineTab.setVisibility(packUserOwns.isExpanded() ? View.VISIBLE : View.GONE);
        wrapper.imgIndNew.setVisibility(packUserOwns.hasNewImages() ? View.VISIBLE : View.GONE);

        final View duplicateView = convertView;
        // After the first layout pass the listener removes itself, then reports the drag handle's
        // left edge, height and width to the fragment, which needs real measured sizes that are
        // only known after layout.
        convertView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        duplicateView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mFragmentEmojiFree.dragItem(wrapper.drag_handler.getLeft(), 0, wrapper.drag_handler
                                .getHeight(), wrapper.drag_handler.getWidth());
                    }
                });

        wrapper.drag_handler.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                wrapper.dragBottomIndicator.setVisibility(View.VISIBLE);
                wrapper.dragTopIndicator.setVisibility(View.VISIBLE);

                wrapper.drag_handler.setSelected(true);

                if (mFragmentEmojiFree.getLastExpanded() != null) {
                    mFragmentEmojiFree.getLastExpanded().clear();
                }
                // Before dragging, the ids of the currently expanded groups are recorded in a
                // fresh list. Every group is then collapsed so only group rows are moved.
                mFragmentEmojiFree.setLastExpanded(new ArrayList<String>());

                int count = mPackUserOwns.size();
                for (int i = 0; i < count; i++) {
                    if (mFragmentEmojiFree.emojiGrid.isGroupExpanded(i)) {
                        mFragmentEmojiFree.getLastExpanded().add(String.valueOf(getGroup(i).getId()));
                    }
                    mFragmentEmojiFree.emojiGrid.collapseGroup(i);
                }
                notifyDataSetChanged();
                // The whole group row view is handed to the list for the drag, which requires the
                // row layout to be a RelativeLayout.
                mFragmentEmojiFree.emojiGrid.startDragingTouch(groupPos, (RelativeLayout) duplicateView);
                // The long click is reported as not consumed.
                return false;
            }
        });

        ImageView groupIcon = wrapper.groupIcon;
        setGroupIcon(groupIcon, packUserOwns);
        return convertView;
    }

    class GroupViewWrapper {
        public ImageView dragBottomIndicator, dragTopIndicator, groupIndicator, groupIcon;
        public ImageView drag_handler, listLineTab, imgIndNew;
        public TextView groupLabel, hdMarker;

        /**
         * Applies the label typeface once here, when the holder is built, rather than on every
         * bind.
         */
        private GroupViewWrapper(View view) {
            dragBottomIndicator = (ImageView) view.findViewById(R.id.drag_bottom_selector);
            dragTopIndicator = (ImageView) view.findViewById(R.id.drag_top_selector);

            groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
            groupIcon = (ImageView) view.findViewById(R.id.groupIcon);
            groupLabel = (TextView) view.findViewById(R.id.groupLabel);
            groupLabel.setTypeface(mGroupLabelTypeFace);
            hdMarker = (TextView) view.findViewById(R.id.hdMarker);
            drag_handler = (ImageView) view.findViewById(R.id.drag_handler);
            listLineTab = (ImageView) view.findViewById(R.id.listLineTab);
            imgIndNew = (ImageView) view.findViewById(R.id.imgIndNew);
        }
    }

    private boolean isHdMarkerVisible(PackUserOwns packUserOwns) {
        return false;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Children are not selectable through the list itself. Taps are handled by the per-slot
     * listeners instead.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Maker packs always use the fixed maker icon. Other packs show their first media item when
     * any media is visible, otherwise a placeholder.
     */
    private void setGroupIcon(ImageView groupIcon, PackUserOwns pack) {
        if (pack.isEmojimaker()) {
            groupIcon.setImageResource(R.drawable.emojidom_maker_pack_icon);
        } else {
            if (pack.hasVisibleMedia()) {
                MediaUserOwns item = pack.getMediaUserOwns().get(0);
                mImageResizer.loadImage(item.getFilePath(), item.getCategory(), groupIcon);
            } else {
                groupIcon.setImageResource(R.drawable.placeholder);
            }
        }
    }

    public void setImageResizer(ImageResizeWorker imageResizer) {
        this.mImageResizer = imageResizer;
    }

    /**
     * Computes the flat list position of a group's last visible row. It adds, to the group's own
     * index, the child counts of every expanded group up to and including it. Example: group 0
     * expanded with 3 rows, group 1 collapsed, group 2 expanded with 2 rows; for group 2 the
     * result is 2 + 3 + 2 = 7. Expansion is read from each pack's isExpanded flag, not from the
     * list view.
     */
    public int getLastItemInGroupPosition(int groupPosition) {
        int result = groupPosition;
        for (int i = 0; i <= groupPosition; i++) {
            PackUserOwns group = getGroup(i);
            if (group.isExpanded()) {
                result = result + getChildrenCount(i);
            }
        }
        return result;
    }

    /**
     * Changing this affects the footer checks on the next bind, so a notifyDataSetChanged is
     * needed for visible rows to update.
     */
    public void setEmojidomMakerInstalled(boolean emojidomMakerInstalled) {
        this.mEmojidomMakerInstalled = emojidomMakerInstalled;
    }
}
