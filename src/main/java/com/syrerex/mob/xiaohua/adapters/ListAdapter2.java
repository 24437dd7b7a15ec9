/*
 * Binds a list of Book records to recycled list rows and turns clicks inside a row into favorite
 * updates and callbacks. getView inflates or reuses a row and caches its child views in a Holder
 * stored as the row tag. It then resets visibility and fills in text, rating icons, comments and
 * media from the Book at that position. The viewType given at construction selects the mode: 2
 * shows the cancel icon and drops a book from the list once it is unfavorited, and 3 builds the
 * comment section. ImageClick, attached during each bind, checks the clicked view's id and then
 * either updates the database through DBHelper, changes bookList, or forwards the click to the
 * ImageClickListener set through setImageClickListener.
 */
package com.syrerex.mob.xiaohua.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerex.mob.xiaohua.MainActivity;
import com.syrerex.mob.xiaohua.R;
import com.syrerex.mob.xiaohua.http.TypeEnum;
import com.syrerex.mob.xiaohua.sql.Book;
import com.syrerex.mob.xiaohua.sql.DBHelper;
import com.syrerex.mob.xiaohua.utils.UtilImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows the list of books.
 */
public class ListAdapter2 extends BaseAdapter {

    /**
     * Owned by the adapter: setDataList adds elements to it, and ImageClick removes books from it
     * in mode 2.
     */
    private List<Book> bookList = new ArrayList<Book>();
    protected LayoutInflater inflater;
    private Context context;
    /**
     * Index 0 is used in every mode except 2, where index 1 is used instead.
     */
    private int[] FAVIDS = new int[]{R.drawable.img_fav_press, R.drawable.img_fav_canel};
    /**
     * Only the values 2 and 3 change behaviour; any other value takes the default drawing and
     * favorite-toggle path.
     */
    protected int viewType;
    private DBHelper dbHelper;
    private UtilImage utilImage;
    /**
     * Created on the constructing thread and used only to re-enable a play button after its delay.
     */
    private Handler handler = new Handler();
    ImageClickListener clickListener;
    /**
     * Passed straight to setTextColor, so this holds a color value rather than a resource id; it
     * keeps Java's default until changeStyle is called.
     */
    private int titleColorId;
    private int contentColorId;
    /**
     * Maximum number of comments drawn before the count label is tapped to expand them.
     */
    private final int showJudgeNum = 3;


    /**
     * Takes MainActivity rather than a plain Context because the image loader is borrowed from it
     * through getUtilImage.
     */
    public ListAdapter2(MainActivity context, int viewType) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.viewType = viewType;
        dbHelper = new DBHelper(context);
        this.utilImage = context.getUtilImage();
    }


    /**
     * Neither clearData nor setDataList notifies observers, so the caller must call
     * notifyDataSetChanged; to replace the data, call clearData and then setDataList.
     */
    public void clearData() {
        bookList.clear();
    }

    /**
     * Appends the books to the current list; a null list leaves the data unchanged.
     */
    public void setDataList(List<Book> list) {
        if (list != null) {
            bookList.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return bookList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever a book is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView tvStr, tvId, tvType;
        ImageView imageView, imgShow, imgPlay, imgJudge;
        LinearLayout layoutJudge;
        TextView tvJudgeNum;
        LinearLayout layoutXingji;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_list_item, null);
        }
        // A null tag means this row has never been bound, so its children are looked up once and
        // cached; later binds read them back from the Holder.
        Object obj = convertView.getTag();
        if (obj == null) {
            tvStr = (TextView) convertView.findViewById(R.id.tvStr);
            tvId = (TextView) convertView.findViewById(R.id.tvId);
            tvType = (TextView) convertView.findViewById(R.id.tvType);
            imageView = (ImageView) convertView.findViewById(R.id.imgView);
            imgShow = (ImageView) convertView.findViewById(R.id.imgShow);
            imgPlay = (ImageView) convertView.findViewById(R.id.imgPlay);
            imgJudge = (ImageView) convertView.findViewById(R.id.imgJudge);
            layoutJudge = (LinearLayout) convertView.findViewById(R.id.layoutJudge);
            tvJudgeNum = (TextView) convertView.findViewById(R.id.tvJudgeNum);
            layoutXingji = (LinearLayout) convertView.findViewById(R.id.layoutXingji);
            Holder holder = new Holder(tvStr, tvId, tvType, imageView, imgShow, imgPlay, layoutJudge, imgJudge, tvJudgeNum, layoutXingji);
            convertView.setTag(holder);
        } else {
            Holder holder = (Holder) obj;
            tvStr = holder.getTvStr();
            tvId = holder.getTvId();
            tvType = holder.getTvType();
            imageView = holder.getImageView();
            imgShow = holder.getImgShow();
            imgPlay = holder.getImgPlay();
            imgJudge = holder.getImgJudge();
            layoutJudge = holder.getLayoutJudge();
            tvJudgeNum = holder.getTvJudgeNum();
            layoutXingji = holder.getLayoutXingji();
        }
        // Image and play button are hidden by default
        imgPlay.setVisibility(View.GONE);
        imgShow.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        // Colors are reapplied on every bind because a recycled row may still carry colors from
        // before the last changeStyle call.
        tvId.setTextColor(titleColorId);
        tvType.setTextColor(titleColorId);
        tvStr.setTextColor(contentColorId);


        final Book book = bookList.get(position);
        final int bid = book.getId();
        imgShow.setTag(R.id.image_tag, bid);
        tvId.setText(book.getTitleID());
        // Both the content and each comment are rendered as HTML, so markup in the data is shown
        // as formatting rather than as raw tags.
        tvStr.setText(Html.fromHtml(book.getContent()));
        tvType.setText(book.getTitleName());
        int rID = FAVIDS[0];
        TypeEnum bookType = book.getViewType();

        if (viewType == 2) {
            rID = FAVIDS[1];
        } else {// outside the favorites list, hide the icon for books already favorited
            // Rows are recycled, so every branch that hides a view must be paired with one that
            // restores it; here the favorite icon is hidden for favorited books, and the top of
            // getView makes it visible again before this check for every row.
            if (book.isFav()) {
                imageView.setVisibility(View.GONE);
            }
        }
        // Stars left from the previous book are removed first, then one 80-pixel icon is added per
        // getPublish unit: a value of 3 gives three icons, and 0 or less gives none.
        layoutXingji.removeAllViews();
        for (int i = 1; i <= book.getPublish(); i++) {
            layoutXingji.addView(getXingjiView(80));
        }
        // The comment views are rebuilt only in mode 3; in other modes they keep whatever state
        // the layout or an earlier bind left them in.
        if (viewType == 3) {
            layoutJudge.removeAllViews();
            imgJudge.setVisibility(View.VISIBLE);
            imgJudge.setOnClickListener(new ImageClick(book, imgJudge));
            // Comments are drawn from the end of the list backwards, with at most showJudgeNum of
            // them: with 5 comments, start is 2 and the loop adds indices 4, 3 and 2.
            final int jSize = book.getJudgeList().size();
            if (jSize > 0) {
                tvJudgeNum.setVisibility(View.VISIBLE);
                int start = 0;
                if (jSize > showJudgeNum) {
                    start = jSize - showJudgeNum;
                }
                for (int i = jSize - 1; i >= start; i--) {
                    String str = book.getJudgeList().get(i);
                    layoutJudge.addView(getTextView(str));
                }
                // The label is the total count, even when only some comments are shown.
                String pinglunStr = jSize + "评论";
                if (jSize > showJudgeNum) {
                    // The marker is appended only when some comments are hidden, signalling that
                    // the label can be tapped.
                    pinglunStr += "ˇ";

                    // Copied into a final local so the anonymous listener can use it.
                    final LinearLayout judgeLayout = layoutJudge;
                    // Clicking the count expands all comments
                    tvJudgeNum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Expansion rebuilds the section with every comment in the same
                            // reverse order. It reads the list at click time, so comments added
                            // after the bind are included.
                            judgeLayout.removeAllViews();
                            int len = book.getJudgeList().size();
                            for (int i = len - 1; i >= 0; i--) {
                                String str = book.getJudgeList().get(i);
                                judgeLayout.addView(getTextView(str));
                            }
                        }
                    });
                } else {
                    // The listener must be cleared because a recycled row may still hold another
                    // book's expand listener.
                    tvJudgeNum.setOnClickListener(null);
                }
                tvJudgeNum.setText(Html.fromHtml(pinglunStr));
            } else {
                tvJudgeNum.setOnClickListener(null);
                tvJudgeNum.setVisibility(View.GONE);
            }
        }
        // The media block runs only for non-text types; a null type is handled like text, and
        // imgShow then stays hidden from the reset above.
        if (bookType != null && bookType != TypeEnum.BOOK_TEXT) {
            imgShow.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = imgShow.getLayoutParams();
            // Drops the previous row's bitmap so it does not show while the new image loads.
            imgShow.setImageBitmap(null);
            String httpUrl = book.getThumbnailurl();
            boolean isVideo = book.getViewType() == TypeEnum.BOOK_VIDEO;
            // jinzhi becomes true when the original URL is null or empty; in that case no click
            // listeners are attached and img_jinzhi is shown in place of a loaded image.
            boolean jinzhi = false;
            String origUrl = book.getOriginalurl();
            if (origUrl == null || origUrl.equals("")) {
                jinzhi = true;
            }
            imgShow.setOnClickListener(null);
            if (isVideo) {
                imgPlay.setOnClickListener(null);

                // Videos get a fixed 800 x 450 pixel box, while images wrap their content.
                layoutParams.width = 800;
                layoutParams.height = 450;
                imgPlay.setVisibility(View.VISIBLE);

                // The play button is visible even when jinzhi is set, but it only gets a listener
                // when an original URL exists.
                if (!jinzhi) {
                    imgPlay.setOnClickListener(new ImageClick(book, imgPlay));
                }

            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (!jinzhi) {
                    imgShow.setOnClickListener(new ImageClick(book, imgShow));
                    imgShow.setImageResource(R.drawable.ic_loading);
                    // Only images fall back to the original URL; a video keeps its thumbnail URL,
                    // so a video with no thumbnail loads nothing.
                    if (httpUrl == null || httpUrl.equals("")) {
                        httpUrl = origUrl;
                    }
                }
            }
            // Setting the params again is what applies the size change to the view.
            imgShow.setLayoutParams(layoutParams);

            if (!jinzhi) {
                imgShow.setBackgroundColor(context.getResources().getColor(R.color.black));
                if (httpUrl != null && !httpUrl.trim().equals("")) {
                    // The book id tagged on imgShow above is passed along so a late load can
                    // be matched to the row that asked for it.
                    utilImage.LoadImage(imgShow, bid, httpUrl, false, null);
                }
            } else {
                imgShow.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                imgShow.setImageResource(R.drawable.img_jinzhi);
            }
        }
        // The favorite icon and its listener are set on every bind, so a recycled row never keeps
        // the previous book's listener.
        imageView.setImageResource(rID);
        imageView.setOnClickListener(new ImageClick(book, imageView));
        return convertView;
    }

    /**
     * Builds one full-width comment line in the current content color.
     */
    private TextView getTextView(String str) {
        TextView tv = new TextView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setTextColor(contentColorId);
        tv.setText(Html.fromHtml(str));
        return tv;
    }

    /**
     * Builds a square star icon with the given side length in pixels and a 20-pixel bottom margin.
     */
    private ImageView getXingjiView(int widthHeight) {
        ImageView iv = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthHeight, widthHeight);
        lp.bottomMargin = 20;
        iv.setLayoutParams(lp);
        iv.setBackgroundResource(R.drawable.img_xingji_2);
        return iv;
    }

    /**
     * Only stores the colors; rows already on screen change on their next getView, so the caller
     * must refresh the list.
     */
    public void changeStyle(int titleColorId, int contentColorId) {
        this.titleColorId = titleColorId;
        this.contentColorId = contentColorId;
    }

    /**
     * Holds one row's child views so a reused row skips the findViewById lookups.
     */
    public class Holder {
        private TextView tvStr;
        private TextView tvId;
        private ImageView imageView;
        private TextView tvType;
        private ImageView imgShow;
        private ImageView imgPlay;
        private ImageView imgJudge;
        private LinearLayout layoutJudge;
        private TextView tvJudgeNum;
        private LinearLayout layoutXingji;

        public Holder() {
        }

        public Holder(TextView tvStr, TextView tvId, TextView tvType, ImageView imageView, ImageView imgShow, ImageView imgPlay, LinearLayout layoutJudge, ImageView imgJudge, TextView tvJudgeNum, LinearLayout layoutXingji) {
            this.tvStr = tvStr;
            this.tvId = tvId;
            this.imageView = imageView;
            this.tvType = tvType;
            this.imgShow = imgShow;
            this.imgPlay = imgPlay;
            this.imgJudge = imgJudge;
            this.layoutJudge = layoutJudge;
            this.tvJudgeNum = tvJudgeNum;
            this.layoutXingji = layoutXingji;
        }

        public ImageView getImgPlay() {
            return imgPlay;
        }

        public void setImgPlay(ImageView imgPlay) {
            this.imgPlay = imgPlay;
        }

        public ImageView getImgShow() {
            return imgShow;
        }

        public void setImgShow(ImageView imgShow) {
            this.imgShow = imgShow;
        }

        public TextView getTvStr() {
            return tvStr;
        }

        public void setTvStr(TextView tvStr) {
            this.tvStr = tvStr;
        }

        public TextView getTvId() {
            return tvId;
        }

        public void setTvId(TextView tvId) {
            this.tvId = tvId;
        }

        public TextView getTvType() {
            return tvType;
        }

        public void setTvType(TextView tvType) {
            this.tvType = tvType;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }

        public ImageView getImgJudge() {
            return imgJudge;
        }

        public LinearLayout getLayoutXingji() {
            return layoutXingji;
        }

        public void setLayoutXingji(LinearLayout layoutXingji) {
            this.layoutXingji = layoutXingji;
        }

        public void setImgJudge(ImageView imgJudge) {
            this.imgJudge = imgJudge;
        }

        public LinearLayout getLayoutJudge() {
            return layoutJudge;
        }

        public TextView getTvJudgeNum() {
            return tvJudgeNum;
        }

        public void setTvJudgeNum(TextView tvJudgeNum) {
            this.tvJudgeNum = tvJudgeNum;
        }

        public void setLayoutJudge(LinearLayout layoutJudge) {
            this.layoutJudge = layoutJudge;
        }
    }

    /**
     * A null listener turns the callbacks off, since every dispatch in ImageClick checks for null
     * first.
     */
    public void setImageClickListener(ImageClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Click callbacks for the images of a list item.
     */
    public interface ImageClickListener {
        // favorite clicked
        void onClickFav(View view, Book book);

        // image clicked
        void onClickImage(String httpUrl, String originalImageUrl);

        // comment clicked
        void onClickJudge(Book book);

        void onClickPlay(Book book);
    }

    /**
     * A new instance is created per clickable view on each bind, and onClick dispatches on the
     * view id, so one class serves all four buttons.
     */
    private class ImageClick implements View.OnClickListener {
        private Book book;
        private ImageView imageView;

        public ImageClick(Book book, ImageView imageFav) {
            this.book = book;
            this.imageView = imageFav;
        }


        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.imgView) {
                if (viewType == 3) {// in view type 3 the button only marks the book as favorite
                    book.setFavorite(1);
                } else {
                    // The database gets the inverted flag before the book is changed: a favorited
                    // book calls updateBook(false, id), and only if that succeeds does
                    // setFavorite(0) run.
                    boolean isUpdate = dbHelper.updateBook(!book.isFav(), book.getId());
                    if (isUpdate) {
                        int fav = book.isFav() ? 0 : 1;
                        book.setFavorite(fav);
                        if (viewType == 2) {
                            // In mode 2 an unfavorited book is removed by object identity and the
                            // list is redrawn at once.
                            bookList.remove(book);
                            notifyDataSetChanged();
                        }
                    }
                }
                // The tapped button is hidden in every mode; a later bind makes it visible again
                // unless the book is a favorite outside mode 2.
                v.setVisibility(View.GONE);
                if (clickListener != null) {
                    clickListener.onClickFav(v, book);
                }
            } else if (v.getId() == R.id.imgShow) {
                // The thumbnail is preferred whenever it is non-empty, and the original URL is
                // always passed alongside it.
                String httpUrl = book.getOriginalurl();
                if (book.getThumbnailurl() != null && !book.getThumbnailurl().equals("")) {
                    httpUrl = book.getThumbnailurl();
                }
                if (clickListener != null)
                    clickListener.onClickImage(httpUrl, book.getOriginalurl());
            } else if (v.getId() == R.id.imgPlay) {
                //点击一次后，6秒不可点击
                v.setEnabled(false);
                // The captured view is re-enabled even if the row has been recycled for another
                // book in the meantime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 6000);
                if (clickListener != null)
                    clickListener.onClickPlay(book);
            } else if (v.getId() == R.id.imgJudge) {
                // The comment button is made visible only in mode 3, so this branch normally fires
                // only there.
                if (clickListener != null)
                    clickListener.onClickJudge(book);
            }
        }
    }

}
