/*
 * Binds guide subject rows from a database cursor into a RecyclerView and picks a row layout from
 * each row's subject id. getItemViewType maps specific ids to view types, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder hands the cursor to the holder's bind. bind
 * reads columns through indices cached by bindColumns, so those indices must be refreshed whenever
 * the cursor changes, which swapCursor does before delegating. Row and switch clicks go through
 * the shared OnGuideClickListener until release clears it.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.list.BaseListAdapter;
import com.velbevik.view.fragment.weather.BaseMapFragment;

/**
 * adapter for guide list
 */
public final class GuideRowAdapter extends BaseListAdapter {
    private final static int VIEW_TYPE_BOOK = 1;
    private final static int VIEW_TYPE_UPGRADE = 2;
    private final static int VIEW_TYPE_GEOFENCE = 3;
    private final static int VIEW_TYPE_WEATHER = 4;
    private final static int VIEW_TYPE_UPDATE = 5;
    private final static int VIEW_TYPE_TOUR_INTRO = 6;
    private final static int VIEW_TYPE_TOUR_ACTIVITIES = 7;
    /**
     * Both colors are resolved once from resources in the constructor; booking and upgrade rows
     * use them as icon backgrounds in place of the cursor's color.
     */
    final int bookingColor, upgradeColor;
    private int subject331Column;
    /**
     * These are column indices from the current cursor. getColumnIndex gives -1 for a missing
     * column, and the indices stay zero if the adapter was built with a null cursor.
     */
    int iconColorColumn, idColumn, subjectColumn, bkgColumn, symbolColumn, categoryColumn, typeColumn;
    /**
     * Package-visible so GeofenceClickListener can reach it through the holder; release sets it to
     * null.
     */
    OnGuideClickListener listener;

    /**
     * creates new adapter
     */
    public GuideRowAdapter(final Cursor cursor, final OnGuideClickListener listener, final Context context) {
        super(cursor);
        this.listener = listener;
        this.bindColumns(cursor);
        this.bookingColor = ContextCompat.getColor(context, R.color.bookingButtonColor);
        this.upgradeColor = ContextCompat.getColor(context, R.color.upgradeColor);
    }

    private void bindColumns(final Cursor cursor) {
        // A null cursor leaves the previous indices untouched, so the next non-null cursor
        // overwrites them.
        if (cursor == null) {
            return;
        }
        this.subjectColumn = cursor.getColumnIndex("SUBJECT_1");
        this.bkgColumn = cursor.getColumnIndex("subject_bkg_1");
        this.idColumn = cursor.getColumnIndex("SUBJECT_ID_MTRIP_1");
        this.iconColorColumn = cursor.getColumnIndex("SUBJECT_ICON_COLOR1");
        this.symbolColumn = cursor.getColumnIndex("SUBJECT_SYMBOLE");
        this.typeColumn = cursor.getColumnIndex("SUBJECT_TYPE");
        this.categoryColumn = cursor.getColumnIndex("ARTICLE_CATGORY_MTRIP");
        this.subject331Column = cursor.getColumnIndex("SUBJECT_331");
    }

    @Override
    public Cursor swapCursor(final Cursor newCursor) {
        // Indices are rebound first, so they already match the new cursor when the base class
        // takes it over.
        bindColumns(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final Cursor cursor, final int i) {
        final int viewType = this.getItemViewType(cursor.getPosition());
        // Weather and tour-activity rows use plain holders with no subject fields, so casting them
        // would fail; their content comes from fragments added when the row is created.
        if (viewType == VIEW_TYPE_WEATHER || viewType == VIEW_TYPE_TOUR_ACTIVITIES) {
            return;
        }
        final SubjectViewHolder holder = (SubjectViewHolder) baseHolder;
        holder.bind(cursor, viewType);
    }

    @Override
    public void release() {
        super.release();
        this.listener = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_BOOK) {
            return new SubjectViewHolder(inflater.inflate(R.layout.guide_activity_book_row, parent, false));
        } else if (viewType == VIEW_TYPE_UPGRADE) {
            return new SubjectViewHolder(inflater.inflate(R.layout.guide_activity_upgrade_row, parent, false));
        } else if (viewType == VIEW_TYPE_GEOFENCE) {
            return new GeofenceViewHolder(inflater.inflate(R.layout.guide_activity_geofence_row, parent, false));
        } else if (viewType == VIEW_TYPE_TOUR_ACTIVITIES) {
            final View view = inflater.inflate(R.layout.guide_tour_activity_row, parent, false);
            try {
                // places the tour activities fragment in the row's container
                FragmentTransaction transaction = ((FragmentActivity) parent.getContext()).getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container_tour_activies, new GuideTourActivitiesFragment());
                transaction.commit();
            } catch (Exception ex) {
                // Failures are logged and the row is still returned, with its fragment container
                // left empty; one example is a parent context that is not a FragmentActivity.
                AppUtils.logError(ex, false);
            }
            // An anonymous holder is enough because this row has nothing to bind.
            return new RecyclerView.ViewHolder(view) {
            };
        } else if (viewType == VIEW_TYPE_WEATHER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item_weather, parent, false);
            try {
                // places the weather fragment in the row's container
                FragmentTransaction transaction = ((FragmentActivity) parent.getContext()).getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container_weather, BaseMapFragment.newInstance());
                transaction.commit();
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        } else if (viewType == VIEW_TYPE_UPDATE) {
            return new SubjectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_activity_update_row, parent, false));
        }
        // Type 0 and the tour-intro type both fall through to the standard subject row layout.
        return new SubjectViewHolder(inflater.inflate(R.layout.guide_activity_row, parent, false));
    }

    @Override
    public int getItemViewType(final int position) {
        try {
            final Cursor cursor = (Cursor) this.getItem(position);
            // Subject ids are matched exactly: id 900013 gives the weather type, and any unlisted
            // id gives 0, the standard row. A query error is logged and also yields 0.
            int sid = cursor.getInt(this.idColumn);
            if (sid == 6423532) {
                return VIEW_TYPE_TOUR_ACTIVITIES;
            } else if (sid == -5) {
                return VIEW_TYPE_TOUR_INTRO;
            } else if (sid == 900014) {
                return VIEW_TYPE_UPDATE;
            } else if (sid == 900013) {
                return VIEW_TYPE_WEATHER;
            } else if (sid == 900011) {
                return VIEW_TYPE_GEOFENCE;
            } else if (sid == 900009) {
                return VIEW_TYPE_UPGRADE;
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return 0;
    }

    /**
     * interface for guide row clicks
     */
    public interface OnGuideClickListener {

        /**
         * Receives the subject id, the row's displayed title, its subject type string and its
         * article category.
         */
        void onSubjectClicked(int subjectId, String urlParam, String subjectType, int articleCategoryId);

        void onGeofenceToggled();
    }

    /**
     * Stores the row's id, type and category at bind time, so a later click reports the values of
     * the row this holder last bound.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public int articleCategory;
        public String subjectType;
        protected Integer subjectId;
        private final TextView iconView;
        private final View separatorView;

        public SubjectViewHolder(final View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.itemSubjectBtn1);
            this.iconView = (TextView) itemView.findViewById(R.id.iconSubject1ITV);
            this.separatorView = itemView.findViewById(R.id.separatorIV);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (listener != null) {
                // The displayed title text is what is passed as urlParam.
                listener.onSubjectClicked(this.subjectId, titleView.getText().toString(), subjectType, articleCategory);
            }
        }

        public void bind(final Cursor cursor, final int viewType) {
            this.subjectType = cursor.getString(typeColumn);
            this.subjectId = cursor.getInt(idColumn);
            this.articleCategory = cursor.getInt(categoryColumn);

            // Booking and upgrade rows use the adapter's resource colors; every other row uses the
            // background color stored in the cursor.
            if (viewType == VIEW_TYPE_BOOK) {
                this.iconView.setBackgroundColor(GuideRowAdapter.this.bookingColor);
            } else if (viewType == VIEW_TYPE_UPGRADE) {
                this.iconView.setBackgroundColor(GuideRowAdapter.this.upgradeColor);
            } else {
                this.iconView.setBackgroundColor(cursor.getInt(bkgColumn));
            }

            this.iconView.setText(cursor.getString(symbolColumn));
            final Context context = this.itemView.getContext();
            // The typeface is chosen by type, then by id. Ancillary types (matched
            // case-insensitively) and the first set of ids get the ancillary face, the second set
            // of ids gets the special face, and everything else gets the icon face. For example,
            // type "Ancillary_Article" gets the ancillary face whatever its id.
            if ("ancillary".equalsIgnoreCase(subjectType) || "ancillary_article_list".equalsIgnoreCase(subjectType)
                    || "ancillary_article".equalsIgnoreCase(subjectType) ||
                    "ancillary_article_category".equalsIgnoreCase(subjectType) || "ZANCILLARY".equalsIgnoreCase(subjectType)
                    || this.subjectId == 900011 || this.subjectId == 900006 || this.subjectId == 900007 || this.subjectId ==
                    900014 || this.subjectId == 900018) {
                this.iconView.setTypeface(FontUtils.getAncillaryTypeface(context));
            } else if (this.subjectId == -5 || this.subjectId == 900000 || this.subjectId == 900003 || this
                    .subjectId == 900009 || this.subjectId == 900013) {
                this.iconView.setTypeface(FontUtils.getSpecialTypeface(context));
            } else {
                this.iconView.setTypeface(FontUtils.getIconTypeface(context));
            }

            this.iconView.setTextColor(cursor.getInt(iconColorColumn));
            this.titleView.setText(cursor.getString(subjectColumn));
            // The separator is hidden only on the cursor's last row; with 5 rows, only position 4
            // has none.
            this.separatorView.setVisibility(cursor.getPosition() == cursor.getCount() - 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Adds a switch whose checked state mirrors the stored geofence preference. Clicks on the
     * switch reach the listener's onGeofenceToggled, while clicks elsewhere on the row still
     * report a subject click.
     */
    final class GeofenceViewHolder extends SubjectViewHolder {
        public final SwitchButton activeSwitch;
        // outer adapter, read by the switch's click listener
        final GuideRowAdapter adapter = GuideRowAdapter.this;

        public GeofenceViewHolder(final View itemView) {
            super(itemView);
            this.activeSwitch = (SwitchButton) itemView.findViewById(R.id.activeSB);
            this.activeSwitch.setOnClickListener(new GeofenceClickListener(this));
        }

        @Override
        public void bind(final Cursor cursor, final int viewType) {
            super.bind(cursor, viewType);
            // The switch defaults to unchecked when the preference has never been set. Nothing
            // here writes the preference; a switch click only notifies the listener.
            this.activeSwitch.setChecked(AppPreferences.getInstance(this.itemView.getContext()).getBoolean(
                    "IS_GEOFENCE_ACTIVED", false));
        }
    }
}
