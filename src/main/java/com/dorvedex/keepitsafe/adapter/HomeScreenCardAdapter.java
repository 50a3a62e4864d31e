/*
 * Binds a list of PassSafe entries to RecyclerView cards. Each card shows the name, a masked
 * passkey, the modification date, a strength bar and an optional screenshot. The adapter keeps the
 * list reference passed to its constructor, not a copy, so the caller must notify the adapter
 * after changing that list. Clicks on the update button, the add-image button and the card itself
 * are forwarded to IHomeScreenCardCallback with the holder's current adapter position. Tapping the
 * password reveals it in plain text.
 */
package com.dorvedex.keepitsafe.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvedex.keepitsafe.R;
import com.dorvedex.keepitsafe.bean.PassSafe;
import com.dorvedex.keepitsafe.callback.IHomeScreenCardCallback;
import com.dorvedex.keepitsafe.constant.Global;
import com.dorvedex.keepitsafe.utils.AppUtils;

import java.util.ArrayList;

/**
 * <p>
 * Custom adapter for custom layout.
 */
public class HomeScreenCardAdapter extends RecyclerView.Adapter<HomeScreenCardAdapter.HomeScreenCardViewHolder> {

    /**
     * The empty list is always replaced in the constructor. getItemCount and onBindViewHolder read
     * whatever list was passed in.
     */
    private ArrayList<PassSafe> mPassSafeArrayList = new ArrayList<>();
    private IHomeScreenCardCallback mIHomeScreenCardCallback;
    private Context mContext;

    /**
     * <p>
     * Constructor used to initialize adapter.
     */
    public HomeScreenCardAdapter(final Context context, final ArrayList<PassSafe> passSafeArrayList,
                                 final IHomeScreenCardCallback iHomeScreenCardCallback) {
        mContext = context;
        mPassSafeArrayList = passSafeArrayList;
        mIHomeScreenCardCallback = iHomeScreenCardCallback;
    }

    /**
     * <p>
     * View holder to hold the current instance of the views.
     */
    public static class HomeScreenCardViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvPassword;
        public ContentLoadingProgressBar progressBarPasswordStrength;
        public TextView tvDateModified;
        public Button btnUpdate;
        public CardView card_view;
        public ImageView ivAddImagePassKey;
        public ImageButton ibAddImage;

        /**
         * Views are looked up once per holder, so binding only sets values.
         */
        public HomeScreenCardViewHolder(View v) {
            super(v);

            tvName = v.findViewById(R.id.tvName);
            tvPassword = v.findViewById(R.id.tvPassword);
            progressBarPasswordStrength = v.findViewById(R.id.progressBarPasswordStrength);
            tvDateModified = v.findViewById(R.id.tvDateModified);
            btnUpdate = v.findViewById(R.id.btnUpdate);
            card_view = v.findViewById(R.id.card_view);
            ivAddImagePassKey = v.findViewById(R.id.ivAddImagePassKey);
            ibAddImage = v.findViewById(R.id.ibAddImage);
        }
    }

    @Override
    public HomeScreenCardViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_home_screen_card_item, viewGroup, false);
        return new HomeScreenCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HomeScreenCardViewHolder holder, final int position) {
        final PassSafe passSafe = mPassSafeArrayList.get(position);

        // Empty names and passkeys fall back to placeholder strings, so a recycled card never
        // keeps a previous entry's text.
        if (TextUtils.isEmpty(passSafe.getName())) {
            holder.tvName.setText(mContext.getString(R.string.text_name));
        } else {
            holder.tvName.setText(passSafe.getName());
        }

        if (TextUtils.isEmpty(passSafe.getPasskey())) {
            holder.tvPassword.setText(mContext.getString(R.string.text_password));
        } else {
            // Every character of the passkey is replaced with '*'. Because this runs on every
            // bind, a password revealed by a tap is masked again when the holder is rebound.
            holder.tvPassword.setText(AppUtils.convertLettersToSymbols(passSafe.getPasskey(), '*'));
        }

        // -1 means no modification date, so the date text is cleared.
        if (passSafe.getDateModified() != -1) {
            holder.tvDateModified.setText(AppUtils.getDisplayTimeFromMillis(passSafe.getDateModified(), Global.TIME_DISPLAY_FORMAT_DD_MM_YYYY_HH_MM_SS));
        } else {
            holder.tvDateModified.setText("");
        }

        holder.progressBarPasswordStrength.show();
        // This red background is only in effect until the later setBackground call in this method.
        holder.progressBarPasswordStrength.setBackground(new ColorDrawable(Color.RED));

        holder.tvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                holder.tvPassword.setText(passSafe.getPasskey());
            }
        });

        holder.btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mIHomeScreenCardCallback != null) {
                    // getAdapterPosition is read at click time, not the bind-time position. This
                    // keeps the index correct if items shift without a rebind, though it can be
                    // RecyclerView.NO_POSITION while an item is being removed.
                    mIHomeScreenCardCallback.onUpdatePassSafe(holder.getAdapterPosition());
                }
            }
        });

        // The background drawable comes from AppUtils.calculatePasswordStrength on this passkey and replaces
        // whatever background the bar had before.
        holder.progressBarPasswordStrength.setBackground(AppUtils.calculatePasswordStrength(holder.progressBarPasswordStrength, passSafe.getPasskey()));

        holder.ibAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mIHomeScreenCardCallback != null) {
                    mIHomeScreenCardCallback.onAddImageClickListener(holder.getAdapterPosition());
                }
            }
        });

        if (passSafe.getPassSafeImageScreenshot() != null) {
            // The whole byte array is decoded on every bind, on the calling thread.
            holder.ivAddImagePassKey.setImageBitmap(BitmapFactory.decodeByteArray(passSafe.getPassSafeImageScreenshot(), 0, passSafe.getPassSafeImageScreenshot().length));
            holder.ivAddImagePassKey.setVisibility(View.VISIBLE);
        } else {
            // Hiding the image view when there is no screenshot stops a recycled holder from
            // showing another entry's image.
            holder.ivAddImagePassKey.setVisibility(View.GONE);
        }
        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mIHomeScreenCardCallback != null) {
                    mIHomeScreenCardCallback.onCardClickListener(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it changes as soon as the caller
        // changes that list.
        return mPassSafeArrayList.size();
    }
}
