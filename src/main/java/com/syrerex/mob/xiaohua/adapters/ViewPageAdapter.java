/*
 * Provides the three pages of a ViewPager and keeps their content, colours and paging state in
 * step. The constructor builds every page once: a category grid that turns into a book list read
 * from the local database, a favourites list with colour buttons, and a third page. The third page
 * is only filled when showDynamicView is called, and then shows either a WebView or a list fed
 * over HTTP. The chosen colour style and the last position read in each category are stored in the
 * shared preferences. initStyle and changeListStyle apply the style to the pages and to whichever
 * list adapters already exist. Each list loads its next batch when scrolling stops with its
 * loading footer as the last visible row.
 */
package com.syrerex.mob.xiaohua.adapters;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.syrerex.mob.xiaohua.AddActivity;
import com.syrerex.mob.xiaohua.MainActivity;
import com.syrerex.mob.xiaohua.R;
import com.syrerex.mob.xiaohua.VideoActivity;
import com.syrerex.mob.xiaohua.dialogs.JudgeDialog;
import com.syrerex.mob.xiaohua.http.HttpHelper;
import com.syrerex.mob.xiaohua.sql.Book;
import com.syrerex.mob.xiaohua.sql.DBHelper;
import com.syrerex.mob.xiaohua.utils.UtilCommon;
import com.syrerex.mob.xiaohua.views.IndexView;
import com.syrerex.mob.xiaohua.views.PageFoot;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the star/score panel and the add button on the third page,
 * which are wired to this in showDynamicView.
 */
public class ViewPageAdapter extends PagerAdapter implements View.OnClickListener {
    final String TAG = getClass().getSimpleName();
    private MainActivity context;
    private PageFoot footView;//底部菜单
    private DisplayMetrics dm;

    /**
     * Batch size, fixed at 10 in the constructor and passed as the row limit to every database
     * query made here.
     */
    private final int count;
    private List<Integer> footList;//底部图片ID
    /**
     * Pages in pager order: category page at index 0, favourites at 1, third page at 2, matching
     * the icon ids in footList.
     */
    private List<View> viewList;
    private DBHelper dbHelper;

    private LinearLayout listLayout;//类别列表页
    private RelativeLayout indexLayout;//分类首页
    private ListView listViewIndex;
    private ListView listViewFavorites;
    private ListView listViewDynamic;

    private ListAdapter2 adapterIndex, adapterFavorites, adapterDynamic;
    private SharedPreferences spf;

    /**
     * All three pages inflate the same adapter_page_item layout, so the same view ids (relTop,
     * listView, tvTiele, tvLoading) are looked up in each of them.
     */
    private View v1, v2, v3;
    /**
     * Maps tv1 to tv4 onto styles 1 to 4; any other id keeps the default 1. The style is saved
     * first because initStyle reads it back from the preferences rather than taking it as an
     * argument.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int styleId = 1;
            switch (view.getId()) {
                case R.id.tv1:
                    styleId = 1;
                    break;
                case R.id.tv2:
                    styleId = 2;
                    break;
                case R.id.tv3:
                    styleId = 3;
                    break;
                case R.id.tv4:
                    styleId = 4;
                    break;
            }
            saveStyle(styleId);
            initStyle();
        }
    };//换色不换肤监听器
    LinearLayout layoutLevel;//顶部星级
    TextView tvScore;//顶部积分

    /**
     * Resolved colour value of the current main colour, refreshed by changeListStyle and handed to
     * the rating dialog as its colour.
     */
    int mainColorId;
    TextView tvLoadingV2, tvLoadingV3;//列表页显示【加载中】
    private LinearLayout footIndex, footFavorites, footDynamic;//刷新脚段、正在加载菜单
    HttpHelper httpHelper;//网络请求类
    /**
     * Id of the first book in the category batch loaded most recently; saveShowPostion stores it
     * only when it is above 1, then sets it to -1.
     */
    int indexLastBookId;// 最后显示的BOOK ID
    int indexTypeId;// 当前分类页TYPE ID
    /**
     * Set to true whenever a book is favourited from the category or third page; only
     * setRefFootTwoView clears it.
     */
    private boolean isRefFootTwoView;//刷新脚段2视图--恢复收藏夹列表
    private boolean showBackBtn;// 标记当前是否显示返回按钮
    /**
     * Shared with the third page's scroll listener because its request is asynchronous; set before
     * each request and cleared in both the success and failure callbacks.
     */
    boolean isDynamicLoading;// 标记第三页动态是否加载中...
    /**
     * Makes showDynamicView run its setup only once, even when it is called on every visit to the
     * third page.
     */
    boolean isInitDynamic;// 标记第三页动态是否第一次初始化
    private int levelTxt;//星级
    private int scoreTxt;///积分

    //web
    boolean isWeb;//是否显示web
    ImageView imgBig;//查看大图片
    WebView webView;//查看第三界面显示webview
    JudgeDialog judgeDialog;//评分 自定义dialog

    public boolean isRefFootTwoView() {
        return isRefFootTwoView;
    }

    public void setRefFootTwoView(boolean isRefFootTwoView) {
        this.isRefFootTwoView = isRefFootTwoView;
    }

    /**
     * Only stores the values; they reach the views when showDynamicView builds the third page.
     * Once that page exists, use changeScore to update what is shown.
     */
    public void setScoreLevel(int score, int level) {
        scoreTxt = score;
        levelTxt = level;
    }

    //保存本次浏览位置（根据分类保存）
    private void saveTypePostion(int typeid, int bookid) {
        // Key is "type" plus the id, for example type 3 is stored under "type3". commit writes
        // synchronously, so the value is in place before the method returns.
        SharedPreferences.Editor editor = spf.edit();
        editor.putInt("type" + typeid, bookid);
        editor.commit();
    }

    //保存 4种样式
    private void saveStyle(int styleid) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putInt(MainActivity.STYLE_KEY, styleid);
        editor.commit();
    }

    //获取本次浏览位置（根据类型）
    private int getTypePostion(int typeid) {
        // Returns 0 for a category whose position has never been saved.
        return spf.getInt("type" + typeid, 0);
    }

    public ViewPageAdapter(MainActivity context, PageFoot viewGroup) {
        this.context = context;
        footView = viewGroup;
        // Must be set before initViews, because initView2 already queries the first favourites
        // batch with this size.
        count = 10;
        dbHelper = new DBHelper(context);
        // The database helper is created, and its onCreate is run on the writable database, before
        // any page queries it.
        dbHelper.onCreate(dbHelper.getWritableDatabase());
        spf = UtilCommon.getSpf(context);
        dm = context.getResources().getDisplayMetrics();
        // Runs last, because the pages need spf, dbHelper and dm, all assigned above.
        initViews();
    }

    //初始化三个ViewPage（分类首页，我的收藏，自定义动态页面）
    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        footList = new ArrayList<>();//底部图片集合
        viewList = new ArrayList<>();//底部页面 分类首页，我的收藏，自定义动态页面
        // The order fixes the pager positions: each init method appends one icon and one page, so
        // both lists share the indexes 0 to 2.
        initView1(layoutInflater);//分类首页
        initView2(layoutInflater);//我的收藏
        iniView3(layoutInflater);//自定义动态页面
        // Called after all three pages exist, so the loop in initStyle colours every page and v1
        // is not null.
        initStyle();//初始化样式
    }

    //初始化样式
    private void initStyle() {
        //初始化四套样式
        int style = spf.getInt(MainActivity.STYLE_KEY, 1);
        // Styles 1 to 4 become rows 0 to 3 of MainActivity.STYLE; the only values written here
        // come from clickListener and lie in that range, and an unset value gives row 0.
        int indexNum = style - 1;
        int topColor = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_TOP];//顶部背景色
        int centerColor = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_CENTER];//页面背景色
        int buttomColor = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_BUTTOM];//底部背景色
        // Each page gets the centre colour, with the header (relTop) in the top colour and the
        // list also in the centre colour.
        for (View v : viewList) {
            //三个View背景色统一
            v.setBackgroundColor(context.getResources().getColor(centerColor));
            v.findViewById(R.id.relTop).setBackgroundColor(context.getResources().getColor(topColor));//头部呢背景色
            v.findViewById(R.id.listView).setBackgroundColor(context.getResources().getColor(centerColor));//列表背景色
        }

        //首页按钮的背景色
        if (v1 != null) {
            int btnColor1 = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_BTN1];
            int btnColor2 = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_BTN2];
            int btnColor3 = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_BTN3];
            int btnColor4 = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_BTN4];
            v1.findViewById(R.id.btn1).setBackgroundResource(btnColor4);
            v1.findViewById(R.id.btn2).setBackgroundResource(btnColor3);
            v1.findViewById(R.id.btn3).setBackgroundResource(btnColor2);
            v1.findViewById(R.id.btn4).setBackgroundResource(btnColor4);
            v1.findViewById(R.id.btn5).setBackgroundResource(btnColor1);
            v1.findViewById(R.id.btn6).setBackgroundResource(btnColor2);
            v1.findViewById(R.id.btn7).setBackgroundResource(btnColor1);
        }

        // The activity's floating control and the bottom bar's selected state follow the centre
        // colour; the bar itself takes the bottom colour.
        context.setFloatColor(centerColor);
        footView.setBackgroundColor(context.getResources().getColor(buttomColor));//设置底部背景色
        footView.setSelectColorId(centerColor);//设置当前选中状态
        changeListStyle();//修改列表样式
    }

    //设置列表为统一的样式
    private void changeListStyle() {
        // Reads the style again on its own, because it is also called when the category and
        // third-page adapters are created after initStyle has run; calling it then gives a new
        // adapter the current colours.
        int style = spf.getInt(MainActivity.STYLE_KEY, 1);
        int indexNum = style - 1;

        int topColor = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_TOP];//顶部背景色
        int mainColor = MainActivity.STYLE[indexNum][MainActivity.STYLE_INDEX_MAIN];//主色调--绘制圆型背景色
        int topColorId = context.getResources().getColor(topColor);
        mainColorId = context.getResources().getColor(mainColor);
        // The category adapter exists only after the first category click, and the third-page
        // adapter only after showDynamicView builds the list version of that page. tvLoadingV3 is
        // assigned in that same setup, so it is set whenever adapterDynamic is.
        if (adapterIndex != null) {
            adapterIndex.changeStyle(topColorId, mainColorId);
            adapterIndex.notifyDataSetChanged();
        }
        if (adapterFavorites != null) {
            adapterFavorites.changeStyle(topColorId, mainColorId);
            adapterFavorites.notifyDataSetChanged();
            tvLoadingV2.setTextColor(mainColorId);
        }
        if (adapterDynamic != null) {
            adapterDynamic.changeStyle(topColorId, mainColorId);
            adapterDynamic.notifyDataSetChanged();
            tvLoadingV3.setTextColor(mainColorId);
        }
    }

    //显示首页数据
    private void initView1(LayoutInflater layoutInflater) {
        footList.add(R.drawable.img_foot1);//分类底部图标
        // Inflated without a parent; instantiateItem attaches the page to the pager.
        v1 = layoutInflater.inflate(R.layout.adapter_page_item, null);
        viewList.add(v1);

        // Starting state: the category grid is shown and the book list is hidden until a category
        // is picked.
        listLayout = (LinearLayout) v1.findViewById(R.id.listLayout);//类别列表（默认不显示）
        listLayout.setVisibility(View.GONE);
        indexLayout = (RelativeLayout) v1.findViewById(R.id.indexLayout);//分类首页（TAB）
        indexLayout.setVisibility(View.VISIBLE);

        //返回按钮
        TextView tvBack = (TextView) v1.findViewById(R.id.tvBack);
        // The back text is visible from the start, but it is only useful once a category list is
        // open; onClickBackBtn swaps the two layouts back.
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBackBtn();//点击返回
            }
        });

        listViewIndex = (ListView) v1.findViewById(R.id.listView);//列表内容
        // The footer is added before setAdapter, as older ListView versions require.
        footIndex = getRef();//加载菜单
        listViewIndex.addFooterView(footIndex);

        //初始化首页数据
        new IndexView(context, indexLayout).setCallback(new IndexView.IndexCallback() {
            @Override
            public void clickBtn(final int typeId, String name) {
                UtilCommon.MyLog(TAG, "initView1", "typeId:" + typeId);
                ((TextView) v1.findViewById(R.id.tvTiele)).setText(name);//设置标题为点击按钮的标题

                listLayout.setVisibility(View.VISIBLE);//列表显示
                listViewIndex.setVisibility(View.VISIBLE);
                indexLayout.setVisibility(View.GONE);//分类首页隐藏

                // Lets the activity learn through isShowBackBtn that a category list is open, so
                // it can route a back press to onClickBackBtn.
                showBackBtn = true;//记录当前点击的不是返回按钮
                adapterIndex = new ListAdapter2(context, 1);//初始化adapter

                // Read once per click and captured by the scroll listener, so later batches of
                // this category reuse the same saved start even after a new position is saved.
                final int startId = getTypePostion(typeId);//根据TYPE ID 获取上次查看位置
                indexTypeId = typeId;//赋值给全局
                // Run after adapterIndex is replaced, so the new adapter takes the current style
                // colours.
                changeListStyle();//修改列表样式
                // First batch: offset 0, up to 10 rows, starting from the saved position of this
                // category.
                adapterIndex.setDataList(dbHelper.getBookList(typeId, 0, count, startId));//根据类型ID获取笑话列表
                listViewIndex.setAdapter(adapterIndex);

                //监听列表点击事件
                adapterIndex.setImageClickListener(new ListAdapter2.ImageClickListener() {
                    @Override
                    public void onClickImage(String httpUrl1, String httpUrl2) {
                    }

                    @Override
                    public void onClickPlay(Book book) {
                    }

                    @Override
                    public void onClickFav(View v, Book book) {
                        isRefFootTwoView = true;
                    }

                    @Override
                    public void onClickJudge(Book book) {
                    }
                });


                listViewIndex.setOnScrollListener(new AbsListView.OnScrollListener() {
                    boolean isLoading;//标记是否正在加载

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // The check below fires when scrolling stops with the last row visible.
                        // With 10 books plus the footer, getCount is 11, so last position 10
                        // triggers it, and 10 is passed on as the offset.
                        int lastPosition = absListView.getLastVisiblePosition();//获取最后一项position
                        UtilCommon.MyLog(TAG, "initView1", "scrollState:" + scrollState + ",lastPosition:" + lastPosition);
                        // getCount includes the footer view, so this fires once scrolling stops
                        // with the footer as the last visible row.
                        if (scrollState == SCROLL_STATE_IDLE && !isLoading && lastPosition == absListView.getCount() - 1) {
                            // getMoreData completes synchronously, so this flag is cleared before
                            // the listener returns; it only guards against a nested call during
                            // that load.
                            isLoading = true;//标志位
                            getMoreData(footIndex, adapterIndex, typeId, lastPosition, false, startId);//获取更多数据
                            isLoading = false;//标志位
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }
        });
    }

    /**
     * 显示我的收藏页面数据
     */
    private void initView2(LayoutInflater layoutInflater) {
        // Second page: its icon and its view both take index 1.
        footList.add(R.drawable.img_foot2);//底部图片ID
        v2 = layoutInflater.inflate(R.layout.adapter_page_item, null);
        viewList.add(v2);

        ((TextView) v2.findViewById(R.id.tvTiele)).setText(R.string.s_favorites);//设置标题为收藏夹

        LinearLayout layoutRight = (LinearLayout) v2.findViewById(R.id.layoutRight);
        // The four colour buttons exist only on the favourites page, but changing a style
        // recolours all three pages.
        iniColorBtn(layoutInflater, layoutRight);//初始化颜色按钮点击事件

        listViewFavorites = (ListView) v2.findViewById(R.id.listView);//初始化ListView
        tvLoadingV2 = (TextView) v2.findViewById(R.id.tvLoading);
        // The "no favourites" text is only shown if the first query below returns nothing;
        // otherwise it keeps the layout's initial visibility.
        tvLoadingV2.setText(R.string.s_loading_fav_null);//设置收藏夹空提示语

        adapterFavorites = new ListAdapter2(context, 2);
        listViewFavorites.setVisibility(View.VISIBLE);
        footFavorites = getRef();//加载菜单
        listViewFavorites.addFooterView(footFavorites);
        listViewFavorites.setAdapter(adapterFavorites);//设置稍配器

        // First favourites batch starts at offset 0 with up to 10 rows.
        List<Book> list = dbHelper.getBookListForFav(0, count);
        if (list.size() <= 0) {
            tvLoadingV2.setVisibility(View.VISIBLE);//显示无收藏
        }
        adapterFavorites.setDataList(list);

        // On the favourites list, images open the large image view and play opens VideoActivity;
        // the favourite and rating actions do nothing here.
        adapterFavorites.setImageClickListener(new ListAdapter2.ImageClickListener() {
            @Override
            public void onClickImage(String httpUrl1, String httpUrl2) {
                showBigImg(httpUrl1, httpUrl2);
            }

            @Override
            public void onClickPlay(Book book) {
                playVideo(book);
            }

            @Override
            public void onClickFav(View v, Book book) {
            }

            @Override
            public void onClickJudge(Book book) {
            }
        });


        listViewFavorites.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean isLoading;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                int lastPosition = absListView.getLastVisiblePosition();
                UtilCommon.MyLog(TAG, "initView2", "scrollState:" + scrollState + ",lastPosition:" + lastPosition);
                if (scrollState == SCROLL_STATE_IDLE && !isLoading && lastPosition == absListView.getCount() - 1) {
                    isLoading = true;
                    // For favourites, the type id and start id are passed as 0 and are not used;
                    // only the last visible position serves as the offset.
                    getMoreData(footFavorites, adapterFavorites, 0, lastPosition, true, 0);
                    isLoading = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }


    //初始化第三页，自定义动态页面
    private void iniView3(LayoutInflater layoutInflater) {
        // Only the icon, page and title are set here; the rest of the third page is built on first
        // use by showDynamicView.
        footList.add(R.drawable.img_foot3);//第三页动态
        v3 = layoutInflater.inflate(R.layout.adapter_page_item, null);
        viewList.add(v3);
        ((TextView) v3.findViewById(R.id.tvTiele)).setText(R.string.s_night);
    }

    //保存当前页面浏览位置
    public void saveShowPostion() {
        //保存当前浏览位置--保存起来，一遍下次直接定位到上次浏览位置
        if (indexLastBookId > 1) {
            saveTypePostion(indexTypeId, indexLastBookId);//保存本次浏览位置
            indexLastBookId = -1;//还原为默认值
        }
    }

    public boolean isShowBackBtn() {
        return showBackBtn;
    }

    //点击返回按钮
    public void onClickBackBtn() {
        // Public so the activity can call it for a hardware back press as well as the on-screen
        // back text; it saves the reading position as it leaves the list.
        showBackBtn = false;//标记按钮点击
        listLayout.setVisibility(View.GONE);//类别列表（默认不显示）
        indexLayout.setVisibility(View.VISIBLE);//分类首页（TAB）
        saveShowPostion();//保存当前页面浏览位置
    }

    //更新我的收藏页数据
    public void updateFavView() {
        // Reloads only the first 10 favourites and drops what was shown before, so a long scrolled
        // list goes back to its first batch.
        if (adapterFavorites != null) {
            adapterFavorites.clearData();//初始化数据

            List<Book> list = dbHelper.getBookListForFav(0, count);//获取收藏夹最新数据
            if (list.size() <= 0) {
                tvLoadingV2.setVisibility(View.VISIBLE);
            } else {
                tvLoadingV2.setVisibility(View.GONE);
            }
            adapterFavorites.setDataList(list);//设置新数据
            adapterFavorites.notifyDataSetChanged();//提示UI改变
        }
    }

    //右边颜色按钮
    private void iniColorBtn(LayoutInflater layoutInflater, LinearLayout layoutRight) {
        // Inflating with layoutRight as root attaches the colour view and returns layoutRight, so
        // the tv1 to tv4 lookups search inside that container.
        View vColor = layoutInflater.inflate(R.layout.view_colore, layoutRight);//颜色view
        vColor.findViewById(R.id.tv4).setOnClickListener(clickListener);//颜色4
        vColor.findViewById(R.id.tv3).setOnClickListener(clickListener);//颜色3
        vColor.findViewById(R.id.tv2).setOnClickListener(clickListener);//颜色2
        vColor.findViewById(R.id.tv1).setOnClickListener(clickListener);//颜色1
    }

    /**
     * 滑动到列表尾部获取更多数据
     *
     * @param footView 底部view（在获取更多时显示菜单）
     * @param adapter  列表adapter，获取更多数据后需要刷新列表
     * @param typeId   当前分类页TYPE ID
     * @param position 上次返回数据最后一条数据position，为分页提供依据
     * @param isFav    TRUE:查看收藏夹的数据  FALSE：根据分类ID查看指定类极笑话数据
     */
    private void getMoreData(LinearLayout footView, ListAdapter2 adapter, int typeId, int position, boolean isFav, int startId) {
        // Runs synchronously on the calling thread: it queries the database, hands the batch to
        // the adapter and hides the footer again before returning.
        footView.setVisibility(View.VISIBLE);
        List<Book> list;
        if (isFav) {
            list = dbHelper.getBookListForFav(position, count);
            // The empty text is shown only when the very first batch (offset 0 or less) is empty;
            // an empty later batch just hides it.
            if (position <= 0 && list.size() <= 0) {
                tvLoadingV2.setVisibility(View.VISIBLE);//显示无收藏
            } else {
                tvLoadingV2.setVisibility(View.GONE);
            }
        } else {
            list = dbHelper.getBookList(typeId, position, count, startId);
            // On a non-empty batch, the first book's id is kept as the position to save. On an
            // empty batch, the category starts over from offset 0 and start id 0, and the id is
            // reset to 0 so that nothing is saved for it.
            if (list != null && list.size() > 0) {
                indexLastBookId = list.get(0).getId();
            } else {
                list = dbHelper.getBookList(typeId, 0, count, 0);
                indexLastBookId = 0;
            }
        }
        adapter.setDataList(list);//添加新数据
        adapter.notifyDataSetChanged();//刷新列表
        footView.setVisibility(View.GONE);
    }

    /**
     * 获取菜单 --加载更多时显示在底部，隐藏在页面上
     */
    private LinearLayout getRef() {
        // Builds the loading footer: a progress spinner with 15 px right padding next to a
        // vertically centred loading text, both centred in an outer layout that starts as GONE.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout loadingLayout = new LinearLayout(context);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setPadding(0, 0, 15, 0);
        layout.addView(progressBar, mLayoutParams);

        TextView textView = new TextView(context);
        textView.setText(R.string.s_loading);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(textView, tvLayoutParams);
        layout.setGravity(Gravity.CENTER);
        loadingLayout.addView(layout, mLayoutParams);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setVisibility(View.GONE);
        return loadingLayout;
    }

    /**
     * 根据位置获取底部图标ID
     */
    public int getFootImageId(int position) {
        // Positions 0 to 2 give the icons of the category, favourites and third pages.
        return footList.get(position);
    }

    @Override
    public int getCount() {
        // Three pages, one per icon in footList.
        return footList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page from the pager but keeps it in viewList, so instantiateItem can add the
        // same instance back with its state intact.
        if (position < getCount()) {
            container.removeView(viewList.get(position));
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UtilCommon.MyLog(TAG, "instantiateItem", "position:" + position);
        View v = viewList.get(position);
        // A view already attached to another parent cannot be added again (addView throws
        // IllegalStateException), so any old parent releases it first.
        ViewParent viewParent = v.getParent();
        if (viewParent != null) {
            ViewGroup parent = (ViewGroup) viewParent;
            parent.removeView(v);
        }
        container.addView(v);
        return v;
    }

    /**
     * 显示大图片
     */
    private void showBigImg(String httpUrl1, String httpUrl2) {
        // The activity shows the large image; both image URLs are passed through unchanged.
        context.showImageBig(httpUrl1, httpUrl2);

    }

    /**
     * 播放笑话视频
     */
    private void playVideo(Book book) {
        // VideoActivity receives the play address under "url", the title under "title" and the
        // boolean from isHtmlVideo under "html".
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("url", book.getOriginalurl());//获取视频播放地址
        intent.putExtra("title", book.getTitleName());//笑话标题
        intent.putExtra("html", book.isHtmlVideo());
        context.startActivity(intent);
    }

    // 笑话评分
    public void showSendJudge(Book book, int colorId) {
        // The rating dialog is created on first use and reused, with the httpHelper of that
        // moment. It is only opened from the third-page list, and that setup assigns httpHelper
        // before the list exists.
        try {
            if (judgeDialog == null) {
                judgeDialog = new JudgeDialog(context, R.style.MyDialog, httpHelper);
                judgeDialog.setOnClickSendListener(new JudgeDialog.OnClickSendListener() {
                    @Override
                    public void onClick(boolean isSuccess, int score, int level) {
                        // On a successful rating, the returned score and level update the header
                        // and the third-page list is redrawn; a failure changes nothing here.
                        if (adapterDynamic != null && isSuccess) {
                            changeScore(score, level);
                            adapterDynamic.notifyDataSetChanged();
                        }
                    }
                });
            }
            // The window attributes are set after show(): screen width, 600 px height, placed at
            // the bottom. Then the book and colour are passed to the dialog.
            judgeDialog.show();
            WindowManager.LayoutParams lp = judgeDialog.getWindow().getAttributes();
            lp.width = dm.widthPixels;//设置宽度
            lp.height = 600;
            judgeDialog.getWindow().setAttributes(lp);
            judgeDialog.getWindow().setGravity(Gravity.BOTTOM);//设置提示框的位置
            judgeDialog.setBook(book, colorId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level whose stars are currently drawn; a repeated equal level skips rebuilding the star row.
     */
    int levInit;

    /**
     * The score is appended to the label's original text saved in scoreInitTxt: with an original
     * text of "Score: " and a score of 120 it shows "Score: 120". A score of 0 or less, or a level
     * of 0 or less, leaves that part as it is. A new level redraws that many 36 px stars.
     */
    public void changeScore(int score, int level) {
        //改变分数
        if (tvScore != null && score > 0) {
            tvScore.setText(scoreInitTxt + score);
        }

        //改变级别
        if (level > 0 && layoutLevel != null && level != levInit) {
            layoutLevel.removeAllViews();
            for (int i = 1; i <= level; i++) {
                layoutLevel.addView(getXingjiView(36));
            }
            levInit = level;
        }
    }

    /**
     * Empty until showDynamicView stores the score label's initial text.
     */
    String scoreInitTxt = "";

    /**
     * 显示动态页面
     */
    public void showDynamicView() {
        // Setup runs once; later calls return at once, so the choice between web and list is fixed
        // for the life of this adapter.
        if (!isInitDynamic) {
            isInitDynamic = true;

            //根据配置文件配置，判断显示web 还是动态数据
            String webUrl = UtilCommon.getWebURL(context);
            UtilCommon.MyLog(TAG, "showDynamicView", "webUrl:" + webUrl);
            // A non-null, non-empty URL from UtilCommon.getWebURL selects the web version;
            // otherwise the page becomes the HTTP-fed list.
            if (webUrl != null && !webUrl.equals("")) {
                isWeb = true;

                // In the web version httpHelper, adapterDynamic and tvLoadingV3 stay null, and
                // getDynamicData does nothing because isWeb is true.
                v3.findViewById(R.id.layoutWeb).setVisibility(View.VISIBLE);
                final ProgressBar progressWeb = (ProgressBar) v3.findViewById(R.id.progressWeb);
                webView = (WebView) v3.findViewById(R.id.webView);
                getWebSettings(webView);
                webView.loadUrl(webUrl);

                //在当前WebView内打开链接
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                //显示进度模式
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // The progress bar shows and tracks loading below 100 and is hidden at
                        // exactly 100.
                        if (newProgress < 100) {
                            progressWeb.setVisibility(View.VISIBLE);
                            progressWeb.setProgress(newProgress);
                        } else if (newProgress == 100) {
                            progressWeb.setVisibility(View.GONE);
                        }
                    }
                });
                // The left and right images step back and forward through the WebView history
                // through webClickListener.
                v3.findViewById(R.id.imgview_left).setOnClickListener(webClickListener);
                v3.findViewById(R.id.imgview_right).setOnClickListener(webClickListener);
            } else {
                isWeb = false;
                // The HTTP helper is created only in list mode; getDynamicData and the rating
                // dialog both rely on it.
                httpHelper = new HttpHelper(context);

                tvLoadingV3 = (TextView) v3.findViewById(R.id.tvLoading);

                View layoutMyXingji = v3.findViewById(R.id.layoutMyXingji);
                layoutMyXingji.setVisibility(View.VISIBLE);
                layoutMyXingji.setOnClickListener(this);

                View addView = v3.findViewById(R.id.imgAdd);
                addView.setVisibility(View.VISIBLE);
                addView.setOnClickListener(this);

                // The loading text stays visible until the first request succeeds, or shows the
                // server error text if it fails.
                tvLoadingV3.setVisibility(View.VISIBLE);//默认加载中

                listViewDynamic = (ListView) v3.findViewById(R.id.listView);//listView
                footDynamic = getRef();//底部加载中菜单
                // The footer is added before setAdapter, as on the other two lists.
                listViewDynamic.addFooterView(footDynamic);
                adapterDynamic = new ListAdapter2(context, 3);
                listViewDynamic.setVisibility(View.VISIBLE);
                listViewDynamic.setAdapter(adapterDynamic);
                tvScore = (TextView) v3.findViewById(R.id.tvScore);
                // The label's text from the layout is saved before changeScore runs, so each later
                // score is appended to that text rather than to an earlier score.
                scoreInitTxt = tvScore.getText().toString();
                layoutLevel = (LinearLayout) v3.findViewById(R.id.layoutLevel);

                // Shows the values passed earlier through setScoreLevel; zeros leave the label and
                // the stars untouched.
                changeScore(scoreTxt, levelTxt);//改变分数

                // Run after adapterDynamic is created so it and tvLoadingV3 take the current
                // style.
                changeListStyle();//统一列表样式


                // The first request uses position 0 and keeps any existing data.
                getDynamicData(0, false);//获取动态数据


                adapterDynamic.setImageClickListener(new ListAdapter2.ImageClickListener() {
                    @Override
                    public void onClickImage(String httpUrl1, String httpUrl2) {
                        showBigImg(httpUrl1, httpUrl2);
                    }

                    @Override
                    public void onClickPlay(Book book) {
                        playVideo(book);
                    }

                    @Override
                    public void onClickFav(View v, Book book) {
                        UtilCommon.MyLog(TAG, "showDynamicView", "onClickFav:" + book.getId());
                        // Favouriting here stores the book in the local database and flags the
                        // favourites page to be reloaded.
                        isRefFootTwoView = true;//标记从第三页刷新第二页数据
                        dbHelper.addBook(book);//强制加入到数据库
                    }

                    @Override
                    public void onClickJudge(Book book) {
                        showSendJudge(book, mainColorId);
                    }
                });


                listViewDynamic.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        int lastPosition = absListView.getLastVisiblePosition();
                        UtilCommon.MyLog(TAG, "showDynamicView", "scrollState:" + scrollState + ",lastPosition:" + lastPosition);
                        // The guard uses isDynamicLoading, which stays true until the asynchronous
                        // callback arrives, so stopping at the bottom again while a request is
                        // pending does not start a second one.
                        if (scrollState == SCROLL_STATE_IDLE && !isDynamicLoading && lastPosition == absListView.getCount() - 1) {
                            tvLoadingV3.setVisibility(View.GONE);
                            footDynamic.setVisibility(View.VISIBLE);
                            getDynamicData(lastPosition, false);//获取更多动态
                        }
                    }


                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }

        }

    }

    /**
     * 获取用户当前星级
     */
    private ImageView getXingjiView(int widthHeight) {
        // Builds one square star image with the given side in pixels; changeScore adds one per
        // level.
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(new ViewGroup.LayoutParams(widthHeight, widthHeight));
        iv.setBackgroundResource(R.drawable.img_xingji);
        return iv;
    }


    /**
     * Offset correction for the third-page feed: start = position - startNo, with a negative
     * result sent as 0. If a request at position 30 returns nothing, startNo becomes 30, so the
     * next request from position 30 asks for start 0 and the feed begins again.
     */
    int startNo; //第二次获取动态数据的位置

    /**
     * 获取动态数据
     *
     * @param postion 上次返回数据最后一条数据position，为分页提供依据
     * @param clear   标记是否清除之前数据
     */
    public void getDynamicData(final int postion, boolean clear) {
        // Does nothing in the web version, whose adapterDynamic and httpHelper were never created.
        if (!isWeb) {
            isDynamicLoading = true;
            // With clear set, the list is emptied and the offset correction reset, so the request
            // below starts from the given position.
            if (clear) {
                startNo = 0;
                adapterDynamic.clearData();
            }
            final int start = postion - startNo;
            httpHelper.getDynamic(new HttpHelper.HttpDynamicData() {
                @Override
                public void onSuccess(List<Book> bookList) {
                    isDynamicLoading = false;

                    // An empty result leaves the list as it is and only moves startNo, so the next
                    // scroll to the bottom requests from the start of the feed.
                    int size = bookList.size();
                    if (bookList != null && size > 0) {
                        adapterDynamic.setDataList(bookList);
                        adapterDynamic.notifyDataSetChanged();
                    } else {
                        startNo = postion;
                    }

                    // Either way, the first-load text and the footer are hidden once a response
                    // arrives.
                    tvLoadingV3.setVisibility(View.GONE);
                    footDynamic.setVisibility(View.GONE);
                    UtilCommon.MyLog(TAG, "getDynamicData", "start:" + start + ",size:" + size);
                }

                @Override
                public void onFail(Exception e) {
                    isDynamicLoading = false;
                    // A failure reuses the loading text to show the server error message and hides
                    // the footer; the next scroll to the bottom tries again.
                    tvLoadingV3.setVisibility(View.VISIBLE);
                    tvLoadingV3.setText(R.string.s_loading_server_error);
                    footDynamic.setVisibility(View.GONE);
                    UtilCommon.MyLog(TAG, "getDynamicData", "onFail:" + e);
                }
            }, start < 0 ? 0 : start);
        }
    }

    @Override
    public void onClick(View v) {
        // The star/score panel opens an info dialog with the explanation from
        // R.string.s_jifengshuoming, closed by its confirm button; the add image opens
        // AddActivity.
        switch (v.getId()) {
            case R.id.layoutMyXingji:
                String content = context.getResources().getString(R.string.s_jifengshuoming);
                new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                        .setConfirmText("确定")
                        .setTitleText("星级和积分")
                        .setContentText(content, true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.imgAdd:
                Intent intent = new Intent(context, AddActivity.class);
                context.startActivity(intent);
                break;
        }
    }


    /**
     * 初始化webview窗口设置
     */
    private WebSettings getWebSettings(WebView webView) {
        // Enables JavaScript, wide viewport with overview mode, zoom without on-screen controls,
        // file access, windows opened by script, automatic image loading and UTF-8 as default text
        // encoding. The caller ignores the returned settings.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置支持JavaScript
        webSettings.setUseWideViewPort(true);//支持viewport
        webSettings.setLoadWithOverviewMode(true);//设置自适应屏幕
        webSettings.setSupportZoom(true);//设置是否支持缩放
        webSettings.setBuiltInZoomControls(true);//启用内置缩放
        webSettings.setDisplayZoomControls(false);//不显示webview缩放按钮
        webSettings.setAllowFileAccess(true);//设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过js打开新窗口
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        return webSettings;
    }

    /**
     * Back and forward only move when the WebView has history in that direction; nothing happens
     * before the web version has been set up.
     */
    private View.OnClickListener webClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView != null) {
                switch (v.getId()) {
                    case R.id.imgview_left:
                        if (webView.canGoBack()) {
                            webView.goBack();  //回退
                        }
                        break;
                    case R.id.imgview_right:
                        if (webView.canGoForward()) {
                            webView.goForward();  //前进
                        }
                        break;
                }
            }
        }
    };

}
