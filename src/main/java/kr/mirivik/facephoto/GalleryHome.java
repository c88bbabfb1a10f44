/*
 * Builds a full-screen media browser that lists the device's photos and videos from MediaStore, or
 * the entries of a chosen network folder, in one RecyclerView grid, and opens a MediaPager viewer
 * on tap. refresh reads items on a background executor, and showLoaded hands them to replace,
 * which indexes them into album, day and burst maps. display then turns the current tab, group,
 * filter and search text into rows, and chrome shows or hides the controls to match. A generation
 * counter and a search version drop results from reads or searches that a newer request has
 * replaced. Selection, grouping and scroll state are shared fields that the Bundle and preference
 * helpers save and restore.
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.signature.ObjectKey;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Single MediaStore-backed browser that owns both its grid and viewer. */
final class GalleryHome extends LinearLayout {
    private static final int INK=0xfff2f4fa, PANEL=0xff202938, MUTED=0xffafbbce, BLUE=0xff376dc0;
    /**
     * Formats a LocalDate into the Korean long date used for day headers and for Item.dayLabel.
     */
    private static final DateTimeFormatter DATE=DateTimeFormatter.ofPattern("yyyy년 M월 d일", Locale.KOREAN);
    /**
     * Shared by the tab button and the heading so the capture tab shows one title in both places.
     */
    private static final String CAPTURE_TAB_TITLE = "촬영 모음";

    /**
     * Receives the URIs chosen for editing: one image, an album's photos, or a reviewed selection.
     */
    interface Open { void photos(Collection<Uri> uris); }
    /**
     * Ordinal order must match the labels array in the constructor and the title array in
     * updateActions, since both are indexed by ordinal.
     */
    enum Tab { PHOTOS, ALBUMS, STORIES, SEARCH }

    /**
     * One media entry, local or network, with its derived date strings computed once at
     * construction.
     */
    static final class Item {
        final Uri uri; final String name, bucket, album, date, dayLabel, searchable;
        /**
         * networkEntry is null for MediaStore items; Tile and listingPreview use it to choose the
         * network thumbnail path.
         */
        final boolean video; final long time, modified; final NetworkShare.Entry networkEntry;
        /**
         * Set only by the MediaStore reader, when DATE_TAKEN is positive; burst grouping in
         * replace skips items without it, so network items never form bursts.
         */
        boolean captureTimeKnown;
        Item(Uri uri, String name, String bucket, String album, boolean video, long time,
             long modified, ZoneId zone){ this(uri,name,bucket,album,video,time,modified,zone,null); }
        Item(Uri uri, String name, String bucket, String album, boolean video, long time,
             long modified, ZoneId zone, NetworkShare.Entry networkEntry){
            this.uri=uri; this.name=name; this.bucket=bucket; this.album=album; this.video=video; this.time=time;
            this.modified=modified; this.networkEntry=networkEntry;
            // A non-positive time gives no day, so date becomes empty and dayLabel uses the
            // unknown-date text; these items then share the empty key in the days map.
            LocalDate day=time>0?Instant.ofEpochMilli(time).atZone(zone).toLocalDate():null;
            date=day==null?"":day.toString();
            dayLabel=day==null?"날짜 미상":DATE.format(day);
            // Folds name, album, ISO date, long date and a photo or video word into one lowercase
            // string, so searchRows can match each term with a single contains call.
            searchable=(name+" "+album+" "+date+" "+dayLabel+(video?" 동영상":" 사진")).toLowerCase(Locale.ROOT);
        }
    }
    /**
     * A row with a null item is a date header that spans the whole grid; otherwise label overrides
     * the tile caption and badge holds the tag badge found during search.
     */
    static final class Row { final Item item; final String label, badge;
        Row(Item item, String label){this(item,label,null);} Row(Item item, String label, String badge){this.item=item;this.label=label;this.badge=badge;}}

    private final Activity host; private final PhotoLibrary library; private final Open open; private final Consumer<Uri> browse;
    private final TextView heading,empty;
    private final Button cameraAction,select,burstToggle,rank,access,moreActions,recent,albumEdit,queueStatus,movie,edit;
    private boolean compactHeader;
    final EditText search;
    private final HorizontalScrollView filterBar;
    private final Button changeAccess;
    private final LinearLayout emptyPanel;
    private final Button emptyPick;
    private final Button[] tabs=new Button[Tab.values().length];
    private int columns;
    final GridLayoutManager layout;
    final RecyclerView grid;
    private final Tiles adapter=new Tiles();
    /**
     * Three single-thread executors keep local reads, network listings and searches apart, so a
     * slow share listing never delays a local query or a search.
     */
    private final ExecutorService reader=Executors.newSingleThreadExecutor(),networkReader=Executors.newSingleThreadExecutor(),searches=Executors.newSingleThreadExecutor();
    /**
     * selected is a LinkedHashSet so iteration order is the order of taps, which gives the numbers
     * on the check marks and the order in the review dialog.
     */
    private final Set<Uri> selected=new LinkedHashSet<>(); private boolean multiple,closed,allowed,partial,showAccess;
    private final Button retryRead,network,clearSearch;
    private final TextView monthRail;
    private boolean draggingMonth,dense,hasRecent;
    Runnable openQueue;
    BiConsumer<List<Uri>,Consumer<Uri>> rankBurst;
    private AlertDialog importPopup;
    private final NetworkFolderDialog networkPicker;
    /**
     * searchingTab records that rows already hold search results, which the DiffUtil pass in
     * searchRows needs as its old list.
     */
    private boolean searchingTab,showingChecks;
    /**
     * coverIndex, coverOffset and coverKey keep the cover grid's scroll place while a group is
     * open; searchVersion tags each display call so older search results are dropped.
     */
    private int coverIndex,coverOffset,searchVersion;
    private String coverKey;
    private final Map<Uri,Integer> selectionOrder=new HashMap<>();
    /**
     * Runs once after the next finishDisplay, letting a load or resume act on the rows it has just
     * built.
     */
    private Runnable afterDisplay;
    /**
     * restoreDetail is an item to reopen once items load; editorPreviewUri and editorPreview hand
     * the viewer's bitmap to the editor exactly once.
     */
    private Uri restoreDetail,networkFolder,editorPreviewUri;
    private Bitmap editorPreview;
    private NetworkThumbnails albumThumbnails;
    /**
     * Raised by every refresh, setNetworkFolder and close; background callbacks compare their
     * captured value and quit when it has moved on.
     */
    private int generation;
    private Future<?> searchTask,networkRead;
    private CancellationSignal query;
    /**
     * albums is keyed by bucket, days by ISO date and bursts by burst id; all are rebuilt together
     * in replace and keep insertion order, which is newest first for MediaStore reads.
     */
    private final Map<String,List<Item>> albums=new LinkedHashMap<>(),days=new LinkedHashMap<>(),bursts=new LinkedHashMap<>();
    /**
     * Maps each burst member to its burst id, so keyFor and the cover lookup can find an item's
     * burst.
     */
    private final Map<Uri,String> burstGroup=new HashMap<>();
    private boolean showBursts=true;
    private final List<Button> filters=new ArrayList<>();
    private String filter="";
    /**
     * Posted after scrolling stops or a rail drag ends to hide the month rail again.
     */
    private final Runnable hideRail=()->monthRailVisibility(false);
    /**
     * Repeats every second while the view is shown and BatchExport reports an active run, and
     * stops once the view is closed or the run ends.
     */
    private final Runnable pollQueue=new Runnable(){public void run(){if(closed)return;refreshQueue();if(isShown()&&BatchExport.active(host)!=null)postDelayed(this,1000);}};
    /**
     * photos holds only the non-video items of the current rows, in display order; batch editing,
     * movies and the photoCount, photoAt and positionOf index helpers read it.
     */
    private final List<Item> photos=new ArrayList<>(); private List<Row> rows=new ArrayList<>(); private final LinkedHashMap<String,Integer> months=new LinkedHashMap<>(); private List<Item> all=Collections.emptyList(),shown=Collections.emptyList();
    /**
     * group is null for the cover grid or the full list, otherwise the key of the open album, day
     * or burst.
     */
    private Tab tab=Tab.PHOTOS; private String group; MediaPager viewer;

    GalleryHome(Activity host, Open open, Consumer<Uri> browse, Runnable onImport, Runnable onCamera, Runnable onRecent){
        super(host); this.host=host; library=new PhotoLibrary(host); this.open=open; this.browse=browse;
        // The picker's first callback opens the folder and, if a detail URI is given, finds it
        // among the new items and opens it in file mode; the third refreshes only when the changed
        // folder has the same connection as the one shown.
        networkPicker=new NetworkFolderDialog(host,(folder,entries,detail)->{openNetworkFolder(folder,entries);if(detail!=null)for(Item item:shown)if(item.uri.equals(detail)){showDetail(item,true);break;}},this::forgetNetworkFolder,folder->{if(networkFolder!=null&&sameConnection(folder,networkFolder.toString()))refresh();});
        setOrientation(VERTICAL); setPadding(dp(10),0,dp(10),0);
        LinearLayout top=bar(); heading=text("",24,INK); heading.setTypeface(null,Typeface.BOLD); heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(heading,new LayoutParams(0,dp(52),1)); cameraAction=action(top,"촬영",onCamera);
        // While selecting, the button cancels and clears the selection; otherwise it opens the
        // import sheet, whose first entry starts multi-select.
        select=action(top,"여러 장 선택",()->{if(multiple){multiple=false;selected.clear();display(false);}else showImportOptions(onImport,onRecent);});
        // Toggles grid density on the photo tab and burst grouping on the other tabs.
        burstToggle=action(top,"촘촘히",()->{if(tab==Tab.PHOTOS){dense=!dense;host.getPreferences(0).edit().putBoolean("dense",dense).apply();}else{showBursts=!showBursts;group=null;}display(true);});
        rank=action(top,"대표 추천",this::rankGroup);
        access=action(top,"사진 접근 허용",this::requestAccess);
        moreActions=action(top,"⋮",this::showGalleryMenu);
        moreActions.setContentDescription("갤러리 더보기");
        moreActions.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(48)));
        // The header is compact when the width in dp is below 358 times the font scale; at font
        // scale 1.15 the limit is about 411.7 dp, so a 400 dp screen uses the overflow menu.
        compactHeader=getResources().getConfiguration().screenWidthDp<358*getResources().getConfiguration().fontScale;
        search=new EditText(host);search.setSingleLine(true);search.setTextColor(INK);search.setHintTextColor(MUTED);search.setHint("사진·앨범·날짜·편집 상태 검색");
        addView(search,new LayoutParams(-1,dp(48)));
        dense=host.getPreferences(0).getBoolean("dense",false);
        filterBar=new HorizontalScrollView(host);LinearLayout filterRow=new LinearLayout(host);filterBar.addView(filterRow);addView(filterBar);
        for(String label:new String[]{"즐겨찾기","감긴 눈","윤곽 미확인","저장한 원본","보정 결과물"}){filters.add(action(filterRow,label,()->{filter=filter.equals(label)?"":label;display(true);}));}
        clearSearch=action(filterRow,"검색 지우기",()->{filter="";search.setText("");display(true);});
        changeAccess=action(filterRow,"허용 사진 변경",this::requestAccess);
        // The saved column count is clamped to 2..8, the same range the pinch gesture keeps.
        columns=Math.max(2,Math.min(8,host.getPreferences(0).getInt("galleryColumns",3)));layout=new GridLayoutManager(host,columns);
        grid=new PinchGrid();grid.setLayoutManager(layout);grid.setItemAnimator(null);grid.setAdapter(adapter);
        // Date header rows take the full span count, so each starts its own line; media rows take
        // one cell.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){public int getSpanSize(int position){return rows.get(position).item==null?layout.getSpanCount():1;}});
        FrameLayout gridFrame=new FrameLayout(host);gridFrame.addView(grid);addView(gridFrame,new LayoutParams(-1,0,1));
        monthRail=text("↕",16,INK);monthRail.setGravity(Gravity.CENTER);monthRail.setBackground(bg(0xba24344c));monthRail.setContentDescription("월별 빠른 이동");monthRail.setClickable(true);
        gridFrame.addView(monthRail,new FrameLayout.LayoutParams(dp(48),dp(96),Gravity.RIGHT|Gravity.CENTER_VERTICAL));monthRail.setVisibility(GONE);
        // Shows the month rail while scrolling and hides it again after a pause.
        grid.addOnScrollListener(new RecyclerView.OnScrollListener(){public void onScrolled(RecyclerView recycler,int x,int y){if(y!=0){monthRailVisibility(true);removeCallbacks(hideRail);if(!draggingMonth)postDelayed(hideRail,1400);}}});
        monthRail.setOnClickListener(v->{String[] labels=months.keySet().toArray(new String[0]);new PopupChoices(host).setTitle("이동할 월").setItems(labels,(d,w)->grid.scrollToPosition(months.get(labels[w]))).show();});
        // On touch down the drag start is the last month whose first row is at or before the first
        // visible row; startMonth takes index and then index rises, so it ends on that month's
        // position in the key order.
        monthRail.setOnTouchListener(new View.OnTouchListener(){float down;int startMonth;boolean moved;public boolean onTouch(View v,MotionEvent e){if(months.isEmpty())return false;if(e.getActionMasked()==MotionEvent.ACTION_DOWN){removeCallbacks(hideRail);draggingMonth=true;down=e.getRawY();startMonth=0;moved=false;int index=0,current=layout.findFirstVisibleItemPosition();for(int pos:months.values()){if(pos>current)break;startMonth=index++;}return true;}
            // Moves start counting after 5 dp of travel. The step is the grid height over the
            // month gaps, at least 20 dp: a 1200 px grid with 7 months gives 200 px, so a 450 px
            // drag rounds to 2 months ahead, clamped to the list.
            if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&Math.abs(e.getRawY()-down)>dp(5)){moved=true;String[] labels=months.keySet().toArray(new String[0]);int step=Math.max(dp(20),grid.getHeight()/Math.max(1,labels.length-1));int target=Math.max(0,Math.min(labels.length-1,startMonth+Math.round((e.getRawY()-down)/step)));layout.scrollToPositionWithOffset(months.get(labels[target]),0);monthRail.setText(labels[target].replace("-","년\n")+"월");return true;}
            // A touch that ends without moving becomes a click, which opens the month list; the
            // rail returns to its arrow and hides after the delay.
            if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL){draggingMonth=false;if(e.getActionMasked()==MotionEvent.ACTION_UP&&!moved)v.performClick();monthRail.setText("↕");postDelayed(hideRail,1400);}
            return true;}});
        emptyPanel=new LinearLayout(host);emptyPanel.setOrientation(VERTICAL);emptyPanel.setGravity(Gravity.CENTER);addView(emptyPanel,new LayoutParams(-1,0,1));
        empty=text("",15,MUTED);empty.setGravity(Gravity.CENTER);empty.setPadding(dp(12),0,dp(12),dp(10));emptyPanel.addView(empty,-1,-2);
        emptyPick=action(emptyPanel,"사진 가져오기",onImport);emptyPick.setBackground(bg(PANEL));
        // This bar sits in the vertical layout but stays hidden until a read fails; refresh then
        // relabels the button and points it at a retry with the same callback.
        LinearLayout bottomRead=bar();retryRead=action(bottomRead,"목록 다시 불러오기",this::refresh);bottomRead.setVisibility(GONE);
        HorizontalScrollView actions=new HorizontalScrollView(host);actions.setFillViewport(true);addView(actions,-1,-2);
        LinearLayout bottom=new LinearLayout(host);bottom.setGravity(Gravity.CENTER_VERTICAL);actions.addView(bottom);
        network=action(bottom,"네트워크 폴더",this::chooseNetwork);network.setBackground(bg(PANEL));
        recent=action(bottom,"최근 작업 이어보기",onRecent);
        // Sends every non-video item of the open list, in display order, for batch editing; does
        // nothing when there are none.
        albumEdit=action(bottom,"이 앨범 일괄 보정",()->{List<Uri> uris=new ArrayList<>();for(Item item:photos)uris.add(item.uri);if(!uris.isEmpty())open.photos(uris);});
        queueStatus=action(bottom,"저장 진행",()->{if(openQueue!=null)openQueue.run();});queueStatus.setVisibility(GONE);
        // Outside multi-select the movie button uses all photos of the current list; in
        // multi-select it goes through the review dialog.
        bottom.addView(new View(host),new LayoutParams(0,1,1)); movie=action(bottom,"영상 만들기",()->{if(multiple)reviewSelection(true);else if(!photos.isEmpty())MovieActivity.create(host,new ArrayList<>(photos));}); edit=action(bottom,"보정하기",()->reviewSelection(false)); edit.setBackground(bg(BLUE));
        LinearLayout tabBar=bar(); String[] labels={"사진","앨범",CAPTURE_TAB_TITLE,"검색"};
        // Each tab button is stored by ordinal so chrome can mark the active one.
        for(Tab value:Tab.values()){Button tab=action(tabBar,labels[value.ordinal()],()->switchTo(value));tabs[value.ordinal()]=tab;tab.setLayoutParams(new LayoutParams(0,dp(48),1));}
        // Only the search tab rebuilds on typing; text entered while another tab is shown is
        // applied when the search tab is opened.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){if(GalleryHome.this.tab==Tab.SEARCH)display(true);}});
        // The first display runs with empty data so the empty panel and controls are in a valid
        // state before any read.
        display(false);}

    /**
     * The rail only appears when there are at least two months to jump between.
     */
    private void monthRailVisibility(boolean show){monthRail.setVisibility(show&&months.size()>1?VISIBLE:GONE);}
    /**
     * Looks through all loaded items, not just those shown; returns an empty string when the URI
     * is unknown.
     */
    String albumName(Uri uri){for(Item item:all)if(item.uri.equals(uri))return item.album;return "";}
    void openDetails(Uri uri){for(Item item:shown)if(item.uri.equals(uri)){showDetail(item);break;}}
    /**
     * Writes the browsing state that resumeFolder reads back; a null network folder or group is
     * stored as null.
     */
    void rememberBrowse(SharedPreferences.Editor editor){Uri remote=networkFolder;editor.putString("recentNetworkFolder",remote==null?null:remote.toString()).putString("recentTab",tab.name()).putString("recentGroup",group).putString("recentFilter",filter).putString("recentSearch",search.getText().toString()).putBoolean("recentBursts",showBursts);}
    /**
     * When a network folder was recorded, it is loaded first and the image is browsed only if it
     * is among its photos; otherwise the user gets a toast.
     */
    void resumeFolder(Uri image){String remote=host.getPreferences(0).getString("recentNetworkFolder",null);if(remote!=null){setNetworkFolder(Uri.parse(remote));refresh(()->{if(positionOf(image)>=0)browse.accept(image);else Toast.makeText(host,"공유 폴더에 이 사진이 없습니다.",Toast.LENGTH_SHORT).show();});return;}
        // Restore the recorded browsing state, falling back to the image's album
        // when the image is not visible there, then open it.
        for(Item item:all)if(item.uri.equals(image)){SharedPreferences prefs=host.getPreferences(0);tab=Tab.valueOf(prefs.getString("recentTab",Tab.ALBUMS.name()));group=prefs.contains("recentTab")?prefs.getString("recentGroup",null):item.bucket;showBursts=prefs.getBoolean("recentBursts",true);filter=prefs.getString("recentFilter","");search.setText(prefs.getString("recentSearch",""));afterDisplay=()->{if(positionOf(image)<0){tab=Tab.ALBUMS;group=item.bucket;display(true);}browse.accept(image);};display(true);return;}
        // Reached when the image is neither in a recorded network folder nor among the loaded
        // local items, so it is opened directly for editing.
        open.photos(Collections.singletonList(image));}
    /**
     * The button text joins a state word with progress over total from the export journal; a
     * missing state reads as queued and missing numbers as 0.
     */
    void refreshQueue(){String run=BatchExport.active(host);queueStatus.setVisibility(run==null?GONE:VISIBLE);if(run!=null){SharedPreferences journal=BatchExport.journal(host,run);String state=journal.getString("state","queued");queueStatus.setText((state.equals("done")?"저장 결과":state.equals("paused")?"저장 일시정지":"저장 중")+" "+journal.getInt("progress",0)+"/"+journal.getInt("total",0));}}
    /**
     * Removing before posting keeps a single polling chain even when this is called repeatedly.
     */
    void showQueueStatus(){removeCallbacks(pollQueue);post(pollQueue);} private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}

    /**
     * Only one import sheet exists at a time; the dismiss listener clears the field only if it
     * still refers to this dialog.
     */
    private void showImportOptions(Runnable photos,Runnable recent){if(importPopup!=null)return;LinearLayout content=new LinearLayout(host);content.setOrientation(VERTICAL);content.setPadding(dp(20),dp(8),dp(20),dp(8));ScrollView scroll=new ScrollView(host);scroll.addView(content);AlertDialog dialog=new AlertDialog.Builder(host).setTitle("선택·가져오기").setView(scroll).setNegativeButton("닫기",null).create();importPopup=dialog;dialog.setOnDismissListener(d->{if(importPopup==dialog)importPopup=null;});
        importAction(content,dialog,"여러 장 선택",()->{multiple=true;display(false);});importAction(content,dialog,"다른 위치에서 가져오기",photos);importAction(content,dialog,"네트워크 폴더 열기",this::networkSources);
        // The recent-work heading shows only when a recent edit or a last movie is recorded.
        String movie=host.getSharedPreferences("movies",0).getString("last",null);boolean hasRecent=host.getPreferences(0).contains("recent");if(hasRecent||movie!=null){TextView heading=text("최근 작업",14,MUTED);heading.setTypeface(null,Typeface.BOLD);heading.setAccessibilityHeading(true);heading.setPadding(0,dp(10),0,dp(6));content.addView(heading);}
        if(hasRecent)importAction(content,dialog,host.getPreferences(0).getString("recentLabel","최근 작업 이어서"),recent);
        if(movie!=null)importAction(content,dialog,"영상 편집 이어서",()->MovieActivity.open(host,movie));dialog.show();GalleryPopup.styleWindow(dialog);Button cancel=dialog.getButton(DialogInterface.BUTTON_NEGATIVE);cancel.setTextColor(0xffb3d0ff);cancel.setMinHeight(dp(48));
    }
    /**
     * Each entry dismisses the sheet before running its action, so actions that open another
     * dialog do not stack on it.
     */
    private void importAction(LinearLayout parent,AlertDialog dialog,String label,Runnable action){Button button=new Button(host,null,android.R.attr.borderlessButtonStyle);button.setText(label);button.setTextSize(16);button.setAllCaps(false);button.setTextColor(INK);button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);button.setBackgroundTintList(null);button.setBackgroundResource(R.drawable.popup_action_surface);button.setPadding(dp(14),dp(8),dp(14),dp(8));button.setMinHeight(dp(48));button.setMinimumHeight(dp(48));LayoutParams params=new LayoutParams(-1,-2);params.bottomMargin=dp(5);parent.addView(button,params);button.setOnClickListener(v->{dialog.dismiss();action.run();});}
    private LinearLayout bar(){LinearLayout bar=new LinearLayout(host);bar.setGravity(Gravity.CENTER_VERTICAL);addView(bar,new LayoutParams(-1,-2));return bar;}
    private TextView text(String value,int sp,int color){TextView view=new TextView(host);view.setText(value);view.setTextSize(sp);view.setTextColor(color);view.setGravity(Gravity.CENTER_VERTICAL);return view;}
    /**
     * Every button gets a rounded background in a ripple; colour 0 gives a transparent base with a
     * ripple on press.
     */
    private RippleDrawable bg(int color){GradientDrawable drawable=new GradientDrawable();drawable.setCornerRadius(dp(10));drawable.setColor(color);return new RippleDrawable(ColorStateList.valueOf(0x448cb8ff),drawable,null);} private Button action(LinearLayout bar,String label,Runnable run){Button button=new Button(host);button.setAllCaps(false);button.setText(label);button.setTextSize(14);button.setTextColor(INK);button.setStateListAnimator(null);button.setMinWidth(0);button.setMinimumWidth(0);button.setPadding(dp(8),0,dp(8),0);button.setBackground(bg(0));bar.addView(button,new LayoutParams(-2,dp(48)));button.setOnClickListener(v->run.run());return button;}
    /**
     * Recent work is hidden while selecting or browsing a network folder even when available.
     */
    void recentAvailable(boolean available){hasRecent=available;recent.setContentDescription("최근 작업 이어보기 · "+host.getPreferences(0).getString("recentLabel","사진 보정"));recent.setVisibility(!available||multiple||networkFolder!=null?GONE:VISIBLE);showQueueStatus();}

    private boolean granted(String permission){return host.checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED;}
    /**
     * Below API 33 one storage permission covers both types; from 33 images and videos are
     * separate, and from 34 the user-selected permission is also requested so partial access can
     * be granted.
     */
    private void requestAccess(){List<String> permissions=new ArrayList<>();if(Build.VERSION.SDK_INT<33)permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);else{permissions.add(Manifest.permission.READ_MEDIA_IMAGES);permissions.add(Manifest.permission.READ_MEDIA_VIDEO);if(Build.VERSION.SDK_INT>=34)permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);}
        // After one request, when the system would show no rationale and access is not partial, a
        // new request would not show a dialog, so the app details settings screen is opened.
        boolean rationale=false;for(String permission:permissions)if(!granted(permission)&&host.shouldShowRequestPermissionRationale(permission))rationale=true;if(!partial&&!rationale&&host.getPreferences(0).getBoolean("galleryMediaAsked",false)){host.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+host.getPackageName())));return;}
        host.getPreferences(0).edit().putBoolean("galleryMediaAsked",true).apply();host.requestPermissions(permissions.toArray(new String[0]),34);}
    void refresh(){refresh(null);}
    /**
     * Each refresh takes a new version and cancels any running MediaStore query or network
     * listing, so only the latest request can update the screen.
     */
    void refresh(Runnable afterLoad){((View)retryRead.getParent()).setVisibility(GONE);final int version=++generation;afterDisplay=null;if(query!=null)query.cancel();if(networkRead!=null){networkRead.cancel(true);networkRead=null;}
        // Network folders are listed on their own executor; on failure the retry bar offers a
        // reconnect that repeats this refresh with the same callback.
        Uri remote=networkFolder;if(remote!=null){if(rows.isEmpty())empty.setText("공유 폴더를 불러오는 중…");networkRead=networkReader.submit(()->{try{List<Item> items=networkItems(remote,NetworkShare.list(host,remote));host.runOnUiThread(()->{if(closed||version!=generation)return;showLoaded(items,afterLoad);});}catch(Exception ex){host.runOnUiThread(()->{if(closed||version!=generation)return;retryRead.setText("공유 폴더 다시 연결");retryRead.setOnClickListener(v->refresh(afterLoad));((View)retryRead.getParent()).setVisibility(VISIBLE);if(rows.isEmpty())empty.setText("공유 폴더를 열 수 없습니다. 연결과 접근 권한을 확인하세요.");});}});return;}
        // With only one full permission, the query asks for that media type alone (1 for images, 3
        // for video); with partial access or both it asks for both. DATE_TAKEN is in milliseconds
        // and DATE_ADDED in seconds, so added times are multiplied by 1000. Buckets are prefixed
        // by volume so equal bucket ids on different volumes stay apart. Cursor indexes follow the
        // projection order, and the loop stops once the signal is cancelled.
        boolean images=granted(Build.VERSION.SDK_INT<33?Manifest.permission.READ_EXTERNAL_STORAGE:Manifest.permission.READ_MEDIA_IMAGES);boolean videos=Build.VERSION.SDK_INT<33?images:granted(Manifest.permission.READ_MEDIA_VIDEO);partial=Build.VERSION.SDK_INT>=34&&granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)&&(!images||!videos);allowed=images||videos||partial;access.setText(partial?"허용 항목 변경":allowed?"접근 권한":"사진 접근 허용");showAccess=!images||!videos;access.setVisibility(showAccess&&!compactHeader?VISIBLE:GONE);if(!images||!videos){if(viewer!=null)viewer.hide();replace(Collections.emptyList());display(false);}if(!allowed){dismissViewer();restoreDetail=null;selected.clear();multiple=false;display(false);if(!host.getPreferences(0).getBoolean("galleryMediaAsked",false)){post(()->{if(!closed&&networkFolder==null&&isShown()&&!host.isFinishing()&&!host.getPreferences(0).getBoolean("galleryMediaAsked",false))requestAccess();});}if(afterLoad!=null)afterLoad.run();return;}if(rows.isEmpty())empty.setText("미디어를 불러오는 중…");CancellationSignal signal=query=new CancellationSignal();String type=!partial&&(!images||!videos)?images?"1":"3":"1,3";reader.execute(()->{List<Item> items=new ArrayList<>();ZoneId zone=ZoneId.systemDefault();String error=null;try(Cursor cursor=host.getContentResolver().query(MediaStore.Files.getContentUri("external"),new String[]{MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.DISPLAY_NAME,MediaStore.Files.FileColumns.VOLUME_NAME,MediaStore.Files.FileColumns.BUCKET_ID,MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,MediaStore.Files.FileColumns.MEDIA_TYPE,MediaStore.Files.FileColumns.DATE_TAKEN,MediaStore.Files.FileColumns.DATE_ADDED,MediaStore.Files.FileColumns.DATE_MODIFIED},MediaStore.Files.FileColumns.IS_PENDING+"=0 AND "+MediaStore.Files.FileColumns.MEDIA_TYPE+" IN ("+type+")",null,MediaStore.Files.FileColumns.DATE_ADDED+" DESC, "+MediaStore.Files.FileColumns._ID+" DESC",signal)){if(cursor==null)throw new IllegalStateException();while(cursor.moveToNext()&&!signal.isCanceled()){boolean video=cursor.getInt(5)==MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;String volume=cursor.getString(2),configuredAlbum=cursor.getString(4);Uri base=video?MediaStore.Video.Media.getContentUri(volume):MediaStore.Images.Media.getContentUri(volume);Uri uri=ContentUris.withAppendedId(base,cursor.getLong(0));long taken=cursor.getLong(6),added=cursor.getLong(7),modified=cursor.getLong(8);long time=taken>0?taken:added*1000;String name=Objects.toString(cursor.getString(1),""),bucket=volume+"/"+cursor.getString(3),album=configuredAlbum==null?"기타":configuredAlbum;Item item=new Item(uri,name,bucket,album,video,time,modified,zone);item.captureTimeKnown=taken>0;items.add(item);}items.sort((a,b)->Long.compare(b.time,a.time));}catch(RuntimeException failure){items.clear();error="미디어를 읽을 수 없습니다. 접근 권한을 확인해 주세요.";}
        // Results are ignored once the view is closed or a newer refresh has started; a read error
        // keeps the current rows and only shows the message when nothing is listed.
        String readError=error;host.runOnUiThread(()->{if(closed||version!=generation)return;if(readError!=null){retryRead.setText("목록을 읽지 못했습니다 · 다시 시도");retryRead.setOnClickListener(v->refresh(afterLoad));((View)retryRead.getParent()).setVisibility(VISIBLE);if(rows.isEmpty())empty.setText(readError);return;}showLoaded(items,afterLoad);});});} 

    /**
     * After indexing, an open local group that no longer exists is dropped, and selections are
     * limited to loaded URIs. The deferred step refreshes an open viewer with the new list, or
     * reopens the saved detail item, then runs the caller's callback.
     */
    private void showLoaded(List<Item> items,Runnable afterLoad){if(networkFolder!=null){NetworkThumbnails visible=networkPicker.visibleThumbnails(networkFolder);if(visible!=null)albumThumbnails=visible;else if(albumThumbnails==null)albumThumbnails=new NetworkThumbnails(host);}replace(items);if(networkFolder==null&&group!=null&&!groupMap().containsKey(group))group=null;Set<Uri> visible=new HashSet<>();for(Item representative:items)visible.add(representative.uri);selected.retainAll(visible);afterDisplay=()->{if(viewer!=null)viewer.refresh(shown);else if(restoreDetail!=null)for(Item candidate:shown)if(candidate.uri.equals(restoreDetail)){showDetail(candidate);break;}restoreDetail=null;if(afterLoad!=null)afterLoad.run();};display(false);}

    /**
     * With a folder open the picker shows that folder; otherwise it lists sources, starting from
     * the last folder used.
     */
    private void chooseNetwork(){if(networkFolder!=null)networkPicker.show(networkFolder);else networkSources();}
    private void networkSources(){String remembered=host.getPreferences(0).getString("lastNetworkFolder",null);networkPicker.sources(remembered==null?null:Uri.parse(remembered));}
    void linkedFolderPicked(Uri tree){networkPicker.pickedTree(tree);}
    /**
     * Switching folders drops cached thumbnails only for a different folder and cancels pending
     * reads. The folder becomes the open album on the albums tab, and permission controls are
     * hidden because network items do not need media access.
     */
    private void setNetworkFolder(Uri folder){if(!folder.equals(networkFolder))albumThumbnails=null;generation++;if(query!=null)query.cancel();if(networkRead!=null){networkRead.cancel(true);networkRead=null;}multiple=false;selected.clear();restoreDetail=null;afterDisplay=null;networkFolder=folder;tab=Tab.ALBUMS;group=folder.toString();allowed=true;partial=false;showAccess=false;access.setVisibility(GONE);((View)retryRead.getParent()).setVisibility(GONE);replace(Collections.emptyList());display(false);}
    /**
     * Only entries the dialog counts as media become items; each entry's modified time also serves
     * as capture time, so captureTimeKnown stays false.
     */
    private List<Item> networkItems(Uri folder,List<NetworkShare.Entry> entries){List<Item> items=new ArrayList<>();ZoneId zone=ZoneId.systemDefault();String bucket=folder.toString(),album=NetworkShare.name(folder);for(NetworkShare.Entry entry:entries)if(NetworkFolderDialog.media(entry))items.add(new Item(entry.uri,entry.name,bucket,album,entry.isVideo(),entry.modified,entry.modified,zone,entry));return items;}
    /**
     * Items come straight from the picker's listing, so no network read is started here.
     */
    void openNetworkFolder(Uri folder,List<NetworkShare.Entry> entries){setNetworkFolder(folder);showLoaded(networkItems(folder,entries),null);host.getPreferences(0).edit().putString("lastNetworkFolder",folder.toString()).apply();}
    /**
     * Forgetting a connection removes saved references to it; when it is the recent folder, the
     * recent work record goes too and the recent button hides. If it is on screen, the view
     * returns to local albums.
     */
    private void forgetNetworkFolder(Uri forgotten){SharedPreferences prefs=host.getPreferences(0);SharedPreferences.Editor editor=prefs.edit();if(sameConnection(forgotten,prefs.getString("lastNetworkFolder",null)))editor.remove("lastNetworkFolder");if(sameConnection(forgotten,prefs.getString("recentNetworkFolder",null))){editor.remove("recentNetworkFolder").remove("recent").remove("recentLabel").remove("recentFolder");recentAvailable(false);}editor.apply();if(networkFolder!=null&&sameConnection(forgotten,networkFolder.toString()))switchTo(Tab.ALBUMS);}
    /**
     * Two tree URIs match when their grants are equal; a tree never matches a non-tree. Other URIs
     * match on authority and connection id and need non-empty paths; a null second value never
     * matches.
     */
    private static boolean sameConnection(Uri first,String second){if(second==null)return false;Uri other=Uri.parse(second);if(LinkedMediaFolder.isTree(first)||LinkedMediaFolder.isTree(other))return LinkedMediaFolder.isTree(first)&&LinkedMediaFolder.isTree(other)&&LinkedMediaFolder.grant(first).equals(LinkedMediaFolder.grant(other));return Objects.equals(first.getAuthority(),other.getAuthority())&&!first.getPathSegments().isEmpty()&&!other.getPathSegments().isEmpty()&&NetworkShare.connectionId(first).equals(NetworkShare.connectionId(other));}

    /**
     * Albums and days take items in the given list order, so each group keeps the loaded order.
     */
    private void replace(List<Item> values){all=values;albums.clear();days.clear();bursts.clear();burstGroup.clear();for(Item item:values){albums.computeIfAbsent(item.bucket,key->new ArrayList<>()).add(item);days.computeIfAbsent(item.date,key->new ArrayList<>()).add(item);}
        // A burst is a run of photos with known capture time in one album on one day, each at most
        // 4000 ms after the next; videos and unknown times break runs. Times 10000, 7000, 2000
        // give gaps of 3000 and 5000, so only the first two form a burst. The gap is previous
        // minus current, which matches newest-first lists.
        for(List<Item> album:albums.values()){List<Item> burst=new ArrayList<>();Item previous=null;for(Item item:album){if(item.video||!item.captureTimeKnown||previous==null||previous.time-item.time>4_000||!previous.date.equals(item.date)){addBurst(burst);burst=new ArrayList<>();}if(!item.video&&item.captureTimeKnown)burst.add(item);previous=item.video||!item.captureTimeKnown?null:item;}addBurst(burst);}}
    /**
     * Runs with fewer than two photos are dropped; a burst's id is the URI of its last member,
     * which is also the key for its saved cover.
     */
    private void addBurst(List<Item> members){if(members.size()<2)return;String id=members.get(members.size()-1).uri.toString();bursts.put(id,members);for(Item member:members)burstGroup.put(member.uri,id);}

    /**
     * The callback is ignored after close. The recommended photo is saved as the group's cover and
     * opened only if the same group is still open and the photo is among those shown.
     */
    private void rankGroup(){if(rankBurst==null||group==null)return;List<Uri> values=new ArrayList<>();for(Item item:shown)values.add(item.uri);String family=group;rank.setEnabled(false);rank.setText("확인 중…");rankBurst.accept(values,first->{if(closed)return;rank.setEnabled(true);rank.setText("대표 추천");if(first!=null&&Objects.equals(family,group))for(Item item:shown)if(item.uri.equals(first)){library.data.edit().putString("cover/"+family,first.toString()).apply();showDetail(item);break;}});}

    /**
     * Covers are shown only at the top level of the albums and capture tabs; the capture tab
     * groups by burst or by day depending on showBursts.
     */
    private Map<String,List<Item>> groupMap(){return tab==Tab.STORIES?showBursts?bursts:days:albums;} private boolean covers(){return group==null&&(tab==Tab.ALBUMS||tab==Tab.STORIES);}
    /**
     * Must use the same key as groupMap so a key from a tile opens the right group; it can be null
     * for a photo outside any burst.
     */
    private String keyFor(Item item){return tab==Tab.STORIES?showBursts?burstGroup.get(item.uri):item.date:item.bucket;}
    /**
     * Records the first visible row, its top offset and its group key before opening a group, so
     * restoreCover can return to it.
     */
    private void rememberCover(){coverIndex=Math.max(0,layout.findFirstVisibleItemPosition());View child=layout.findViewByPosition(coverIndex);coverOffset=child==null?0:child.getTop()-grid.getPaddingTop();coverKey=coverIndex<rows.size()?keyFor(rows.get(coverIndex).item):null;}
    /**
     * Prefers the row with the recorded key, since covers may have moved after a reload; otherwise
     * it uses the old index clamped to the list.
     */
    private void restoreCover(){if(rows.isEmpty())return;int target=Math.min(coverIndex,rows.size()-1);for(int i=0;i<rows.size();i++)if(Objects.equals(coverKey,keyFor(rows.get(i).item))){target=i;break;}layout.scrollToPositionWithOffset(target,coverOffset);}
    /**
     * Leaving a network folder clears its items and selection and starts a local refresh after the
     * new tab is drawn.
     */
    private void switchTo(Tab value){if(tab==Tab.SEARCH&&value!=Tab.SEARCH)host.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(),0);boolean wasNetwork=networkFolder!=null;if(wasNetwork){networkFolder=null;albumThumbnails=null;selected.clear();multiple=false;replace(Collections.emptyList());}tab=value;group=null;display(true);if(wasNetwork)refresh();if(value==Tab.SEARCH)search.requestFocus();}
    /**
     * On the cover grid any tap opens that group. Otherwise a plain tap opens the viewer unless
     * selecting, and a long press or a tap while selecting toggles the photo; videos are refused.
     */
    private void activate(Item item,boolean press){if(covers()){rememberCover();group=keyFor(item);display(true);return;}if(!multiple&&!press){showDetail(item);return;}if(item.video){Toast.makeText(host,"사진만 일괄 보정할 수 있습니다.",Toast.LENGTH_SHORT).show();return;}multiple=true;if(!selected.add(item.uri))selected.remove(item.uri);updateActions();}

    /**
     * Only selected items still loaded and not videos can be reviewed; album maps bucket to album
     * name in first-seen order for the spinner, after an all-albums entry at position 0. review
     * starts as a copy of the selection and is changed only inside this dialog.
     */
    private void reviewSelection(boolean movie){if(selected.isEmpty())return;Map<Uri,Item> available=new HashMap<>();for(Item item:all)available.put(item.uri,item);List<Item> eligible=new ArrayList<>();Map<String,String> album=new LinkedHashMap<>();for(Uri uri:selected){Item item=available.get(uri);if(item!=null&&!item.video){eligible.add(item);album.put(item.bucket,item.album);}}if(eligible.isEmpty())return;List<String> keys=new ArrayList<>(album.keySet());List<String> labels=new ArrayList<>();labels.add("전체 · 선택 순서");labels.addAll(album.values());Set<Uri> review=new LinkedHashSet<>(selected);List<Item> shownSelection=new ArrayList<>();LinearLayout layout=new LinearLayout(host);layout.setOrientation(LinearLayout.VERTICAL);Spinner picker=new Spinner(host);picker.setContentDescription("선택한 사진의 앨범");picker.setAdapter(new ArrayAdapter<>(host,android.R.layout.simple_spinner_dropdown_item,labels));
        layout.addView(picker,-1,dp(48));ListView list=new ListView(host);list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);layout.addView(list,-1,-2);String action=movie?"영상 만들기":"보정하기";AlertDialog popup=new AlertDialog.Builder(host).setTitle("선택한 사진").setView(layout).setNegativeButton("취소",null).setNeutralButton("선택만 반영",null).setPositiveButton(action,null).create();
        // render lists the eligible items for the chosen album, numbered by their place in the
        // full selection, and rechecks those still in review; update shows the count on the
        // positive button and disables it when review is empty.
        Runnable update=()->{Button apply=popup.getButton(AlertDialog.BUTTON_POSITIVE);if(apply!=null){apply.setText(review.size()+"장 "+action);apply.setEnabled(!review.isEmpty());}};Runnable render=new ReviewSelectionTask(this,shownSelection,picker,eligible,keys,list,review,update);picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){render.run();}public void onNothingSelected(AdapterView<?>p){}});list.setOnItemClickListener((p,v,pos,id)->{Uri uri=shownSelection.get(pos).uri;if(list.isItemChecked(pos))review.add(uri);else review.remove(uri);update.run();});
        // Buttons are wired after show so clicking does not dismiss on its own. The neutral button
        // keeps only reviewed photos. The positive button needs each photo to be reviewed, still
        // selected and still loaded; editing then ends multi-select, while a movie keeps the
        // narrowed selection.
        popup.setOnShowListener(d->{render.run();popup.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{selected.retainAll(review);display(false);popup.dismiss();});popup.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{Set<Uri> current=new HashSet<>();for(Item item:all)current.add(item.uri);List<Item> accepted=new ArrayList<>();List<Uri> uris=new ArrayList<>();for(Item item:eligible)if(review.contains(item.uri)&&selected.contains(item.uri)&&current.contains(item.uri)){accepted.add(item);uris.add(item.uri);}popup.dismiss();if(uris.isEmpty()){Toast.makeText(host,"선택한 사진에 접근할 수 없습니다.",Toast.LENGTH_SHORT).show();return;}selected.retainAll(uris);if(!movie){multiple=false;selected.clear();}display(false);if(movie)MovieActivity.create(host,accepted);else this.open.photos(uris);});
        });popup.show();}
    /**
     * The review dialog's render step: lists the eligible items for the chosen album, numbered by
     * their place in the full selection, and rechecks those still in review.
     */
    void renderReviewList(List<Item> shownSelection,Spinner picker,List<Item> eligible,List<String> keys,ListView list,Set<Uri> review,Runnable update){shownSelection.clear();List<String> names=new ArrayList<>();int position=picker.getSelectedItemPosition();for(int index=0;index<eligible.size();index++){Item item=eligible.get(index);if(position<=0||item.bucket.equals(keys.get(position-1))){shownSelection.add(item);names.add((index+1)+". "+item.name+"\n"+item.album);}}list.setAdapter(new ArrayAdapter<>(host,android.R.layout.simple_list_item_multiple_choice,names));for(int row=0;row<shownSelection.size();row++)list.setItemChecked(row,review.contains(shownSelection.get(row).uri));update.run();}

    private void showDetail(Item item){showDetail(item,false);}
    /**
     * The viewer pages through the shown list; choosing to edit stores its preview for
     * takeEditorPreview and closes the network picker. When the viewer closes the grid is redrawn,
     * and for network folders rebound, since tiles skip loading while the viewer is showing.
     */
    private void showDetail(Item item,boolean networkEditor){viewer=new MediaPager(host,shown,item.uri,(uri,preview)->{editorPreviewUri=uri;editorPreview=preview;networkPicker.dismiss();browse.accept(uri);},()->{viewer=null;if(!closed){display(false);if(networkFolder!=null)adapter.notifyDataSetChanged();}});viewer.listingPreview=this::listingPreview;if(networkEditor)viewer.showFile();else viewer.show();}

    /**
     * Videos get no preview. For a network item a cached listing thumbnail is copied; otherwise a
     * visible tile showing the same URI and modified stamp gives its bitmap. Returns null when
     * neither is found.
     */
    private Bitmap listingPreview(Item item){if(item.video)return null;if(item.networkEntry!=null&&albumThumbnails!=null){Bitmap remote=albumThumbnails.cached(item.networkEntry,albumThumbnails.listingSize());if(remote!=null)return MediaPager.copyPreview(remote);}for(int index=0;index<grid.getChildCount();index++){View child=grid.getChildAt(index);if(!(child instanceof Tile))continue;Tile tile=(Tile)child;if(tile.displayed!=null&&tile.displayed.item.uri.equals(item.uri)&&tile.displayed.item.modified==item.modified&&tile.listingBitmap!=null)return MediaPager.copyPreview(tile.listingBitmap);}return null;}

    /**
     * The stored preview is used once and cleared on every call; for another URI it falls back to
     * the listing preview of a shown item.
     */
    Bitmap takeEditorPreview(Uri uri){Bitmap preview=uri.equals(editorPreviewUri)?editorPreview:null;editorPreview=null;editorPreviewUri=null;if(preview!=null)return preview;for(Item item:shown)if(uri.equals(item.uri))return listingPreview(item);return null;}

    private void dismissViewer(){if(viewer!=null)viewer.dismiss();}
    /**
     * Indexes count photos only, not date headers or videos; positionOf returns -1 when the URI is
     * absent.
     */
    int photoCount(){return photos.size();} Uri photoAt(int index){return photos.get(index).uri;} int positionOf(Uri uri){for(int i=0;i<photos.size();i++)if(uri.equals(photos.get(i).uri))return i;return -1;} void scrollTo(Uri uri){for(int i=0;i<rows.size();i++)if(rows.get(i).item!=null&&rows.get(i).item.uri.equals(uri)){grid.scrollToPosition(i);return;}}

    /**
     * The viewer's current item is saved only while the viewer is showing, so it can be reopened
     * after a reload.
     */
    void saveState(Bundle out){Uri remote=networkFolder;if(remote!=null)out.putString("galleryNetworkFolder",remote.toString());out.putStringArrayList("gallerySelected",selected.stream().map(Uri::toString).collect(Collectors.toCollection(ArrayList::new)));out.putBoolean("galleryMultiple",multiple);out.putString("galleryFilter",filter);out.putString("galleryTab",tab.name());out.putString("galleryGroup",group);out.putString("gallerySearch",search.getText().toString());out.putBoolean("galleryBursts",showBursts);out.putInt("coverIndex",coverIndex);out.putInt("coverOffset",coverOffset);out.putString("coverKey",coverKey);if(viewer!=null&&viewer.isShowing())out.putString("galleryDetail",viewer.currentUri().toString());}
    /**
     * A saved network folder is set without a read, so the next refresh loads it. An older folder
     * key, when present, opens the albums tab on that group as the default. The detail item is
     * reopened later by showLoaded.
     */
    void restoreState(Bundle in){String remote=in.getString("galleryNetworkFolder");if(remote!=null){networkFolder=Uri.parse(remote);allowed=true;showAccess=false;access.setVisibility(GONE);}coverIndex=in.getInt("coverIndex");coverOffset=in.getInt("coverOffset");coverKey=in.getString("coverKey");multiple=in.getBoolean("galleryMultiple");filter=in.getString("galleryFilter","");ArrayList<String> ids=in.getStringArrayList("gallerySelected");if(ids!=null)for(String id:ids)selected.add(Uri.parse(id));String folder=in.getString("folder");tab=Tab.valueOf(in.getString("galleryTab",folder==null?"PHOTOS":"ALBUMS"));group=in.getString("galleryGroup",folder);showBursts=in.getBoolean("galleryBursts",true);search.setText(in.getString("gallerySearch",""));display(false);String detail=in.getString("galleryDetail");if(detail!=null)restoreDetail=Uri.parse(detail);}

    /**
     * Back goes in order: leave a network folder, end multi-select, close an open group and
     * restore the cover scroll, then return to the photos tab; false means nothing was left to
     * undo.
     */
    boolean back(){if(networkFolder!=null&&!multiple){switchTo(Tab.ALBUMS);return true;}if(multiple){multiple=false;selected.clear();display(false);return true;}if(group!=null){group=null;display(false);restoreCover();return true;}if(tab!=Tab.PHOTOS){switchTo(Tab.PHOTOS);return true;}return false;}

    /**
     * Check numbers follow selection order from 1; removing the second of three leaves the third
     * still numbered 3, which no longer matches its place, so the visible tiles are renumbered and
     * redrawn.
     */
    private void updateActions(){boolean staleChecks=showingChecks!=multiple||selectionOrder.size()!=selected.size();int number=1;for(Uri uri:selected){if(!Objects.equals(selectionOrder.get(uri),number++)){staleChecks=true;break;}}if(staleChecks){showingChecks=multiple;selectionOrder.clear();number=1;for(Uri uri:selected)selectionOrder.put(uri,number++);for(int i=0;i<grid.getChildCount();i++)if(grid.getChildAt(i) instanceof Tile)((Tile)grid.getChildAt(i)).showSelection();}
        // The heading shows the selection count when selecting, the folder name for network
        // folders, the group's day or album when a group is open and non-empty, or else the tab
        // title.
        recent.setVisibility(hasRecent&&!multiple&&networkFolder==null?VISIBLE:GONE);String title=group==null||shown.isEmpty()?new String[]{"갤러리","앨범",showBursts?CAPTURE_TAB_TITLE:"날짜별 보기","검색"}[tab.ordinal()]:tab==Tab.STORIES?shown.get(0).dayLabel:shown.get(0).album;heading.setText(multiple?selected.size()+"장 선택":networkFolder!=null?NetworkShare.name(networkFolder):title);select.setText(multiple?"선택 취소":"선택·가져오기");select.setVisibility(VISIBLE);movie.setVisibility(multiple||(tab==Tab.ALBUMS&&group!=null&&!photos.isEmpty())?VISIBLE:GONE);movie.setEnabled(!multiple||!selected.isEmpty());edit.setVisibility(multiple?VISIBLE:GONE);edit.setEnabled(!selected.isEmpty());edit.setText(selected.size()+"장 보정하기");}

    private void display(boolean resetScroll){
        if("저장 완료".equals(filter))filter="저장한 원본"; // the "저장 완료" filter is shown as "저장한 원본"
        // Each display call makes earlier searches stale, and any running search is interrupted
        // before new rows are built.
        searchVersion++;
        if(searchTask!=null){searchTask.cancel(true);searchTask=null;}
        if(tab==Tab.SEARCH&&!all.isEmpty()){
            // Entering the search tab empties the rows first, so the DiffUtil pass in searchRows
            // always compares search rows, which never have a null item.
            if(!searchingTab){rows=new ArrayList<>();shown=Collections.emptyList();photos.clear();months.clear();adapter.notifyDataSetChanged();}
            searchingTab=true;chrome();searchRows(resetScroll);return;
        }
        searchingTab=false;rows=new ArrayList<>();photos.clear();months.clear();List<Item> nextShown=new ArrayList<>();
        // Each group becomes one cover row. For bursts a saved cover replaces the first item when
        // it is still a member. Capture covers show the date with dots and a count, using a
        // different counting word when a day group holds videos; album covers show album name and
        // count.
        if(covers()){for(List<Item> members:groupMap().values()){Item first=members.get(0);if(tab==Tab.STORIES&&showBursts){String chosen=library.data.getString("cover/"+burstGroup.get(first.uri),"");for(Item candidate:members)if(candidate.uri.toString().equals(chosen)){first=candidate;break;}}String title=null;if(tab==Tab.STORIES){String stamp=first.date.isEmpty()?first.dayLabel:first.date.replace('-','.'),unit=showBursts||members.stream().noneMatch(value->value.video)?"장":"건";title=stamp+" · "+members.size()+unit;}rows.add(new Row(first,title!=null?title:first.album+" · "+members.size()));}}
        else{String previousDate=null;for(Item item:group==null?all:groupMap().getOrDefault(group,Collections.emptyList())){if(tab==Tab.PHOTOS&&item.date.length()>=7)months.putIfAbsent(item.date.substring(0,7),rows.size());if(tab==Tab.PHOTOS&&!dense&&!item.date.equals(previousDate)){rows.add(new Row(null,item.dayLabel));previousDate=item.date;}rows.add(new Row(item,null));nextShown.add(item);if(!item.video)photos.add(item);}}
        // chrome runs before the adapter is notified so the span count matches the new rows.
        shown=nextShown;chrome();adapter.notifyDataSetChanged();finishDisplay(resetScroll);
    }
    /**
     * The item list, old rows, query terms, filter and version are captured on the UI thread, so
     * the background task never reads fields that later calls change.
     */
    private void searchRows(boolean resetScroll){final List<Item> source=all;final List<Row> oldRows=rows;final String text=search.getText().toString().trim().toLowerCase(Locale.ROOT),choice=filter;final String[] terms=text.isEmpty()?new String[0]:text.split("\\s+");final int version=searchVersion;
        // An item passes when its tags contain the chosen filter and every term appears in its
        // searchable text or its tags; the task stops on interrupt. The diff runs off the UI
        // thread without move detection, and results apply only if no later display ran.
        searchTask=searches.submit(()->{List<Row> nextRows=new ArrayList<>();List<Item> nextShown=new ArrayList<>(),nextPhotos=new ArrayList<>();ITEMS:for(Item item:source){if(Thread.currentThread().isInterrupted())return;String labels=library.tags(item.uri);if(!choice.isEmpty()&&!labels.contains(choice))continue;for(String term:terms){if(!item.searchable.contains(term)&&!labels.contains(term))continue ITEMS;}nextRows.add(new Row(item,null,library.badge(item.uri)));nextShown.add(item);if(!item.video)nextPhotos.add(item);}DiffUtil.DiffResult diff=DiffUtil.calculateDiff(new DiffUtil.Callback(){public int getOldListSize(){return oldRows.size();}public int getNewListSize(){return nextRows.size();}public boolean areItemsTheSame(int oldPosition,int newPosition){return oldRows.get(oldPosition).item.uri.equals(nextRows.get(newPosition).item.uri);}public boolean areContentsTheSame(int oldPosition,int newPosition){Row old=oldRows.get(oldPosition),next=nextRows.get(newPosition);return old.item.modified==next.item.modified&&old.item.name.equals(next.item.name)&&Objects.equals(old.badge,next.badge);}},false);host.runOnUiThread(()->{if(closed||version!=searchVersion)return;rows=nextRows;shown=nextShown;photos.clear();photos.addAll(nextPhotos);chrome();diff.dispatchUpdatesTo(adapter);finishDisplay(resetScroll);});});
    }
    /**
     * The deferred callback is cleared before it runs, so it fires once even if it calls display
     * again.
     */
    private void finishDisplay(boolean resetScroll){if(resetScroll&&!rows.isEmpty())grid.scrollToPosition(0);Runnable after=afterDisplay;afterDisplay=null;if(after!=null)after.run();}

    /**
     * The width check is repeated on resize, and chrome is posted so layout changes happen outside
     * the size callback.
     */
    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){super.onSizeChanged(w,h,oldw,oldh);boolean compact=w<dp(358)*getResources().getConfiguration().fontScale;if(compact!=compactHeader){compactHeader=compact;post(()->{if(!closed)chrome();});}}
    /**
     * Column and grouping changes are offered on the photos tab and on the capture covers, never
     * while selecting.
     */
    private boolean canChangeGrid(){return !multiple&&(tab==Tab.PHOTOS||(tab==Tab.STORIES&&group==null));}
    private boolean canRank(){return tab==Tab.STORIES&&showBursts&&group!=null;}
    /**
     * On compact headers the hidden header buttons are reached through this menu, which clicks the
     * real buttons so their actions and labels stay in one place.
     */
    private void showGalleryMenu(){PopupMenu menu=new PopupMenu(host,moreActions);menu.getMenu().add("카메라 촬영").setOnMenuItemClickListener(item->cameraAction.performClick());if(canChangeGrid())menu.getMenu().add(burstToggle.getText()).setOnMenuItemClickListener(item->burstToggle.performClick());if(canRank())menu.getMenu().add(rank.getText()).setOnMenuItemClickListener(item->rank.performClick());if(showAccess)menu.getMenu().add(access.getText()).setOnMenuItemClickListener(item->access.performClick());menu.show();}

    /**
     * The network button shows on the photos tab, on the album covers or inside a network folder,
     * and never while selecting. Covers always use two columns, other lists the saved count. The
     * empty text depends on network mode, permission, search and the capture grouping.
     */
    private void chrome(){updateActions();search.setVisibility(tab==Tab.SEARCH?VISIBLE:GONE);network.setText(networkFolder==null?"네트워크 폴더":"폴더 탐색·관리");network.setVisibility(multiple||(networkFolder==null&&(tab!=Tab.ALBUMS||group!=null)&&tab!=Tab.PHOTOS)?GONE:VISIBLE);cameraAction.setVisibility(compactHeader?GONE:VISIBLE);moreActions.setVisibility(compactHeader?VISIBLE:GONE);access.setVisibility(!compactHeader&&showAccess?VISIBLE:GONE);burstToggle.setVisibility(!compactHeader&&canChangeGrid()?VISIBLE:GONE);burstToggle.setText(tab==Tab.PHOTOS?(dense?"날짜별":"촘촘히"):showBursts?"날짜별":"묶음별");albumEdit.setVisibility(multiple||tab!=Tab.ALBUMS||group==null||photos.isEmpty()?GONE:VISIBLE);filterBar.setVisibility(tab==Tab.SEARCH?VISIBLE:GONE);changeAccess.setVisibility(partial?VISIBLE:GONE);for(Button tag:filters){boolean active=tag.getText().toString().equals(filter);tag.setSelected(active);tag.setBackground(bg(active?BLUE:PANEL));}rank.setVisibility(!compactHeader&&canRank()?VISIBLE:GONE);Button storyTab=tabs[Tab.STORIES.ordinal()];storyTab.setText(compactHeader?"촬영":CAPTURE_TAB_TITLE);storyTab.setContentDescription(CAPTURE_TAB_TITLE);for(Tab value:Tab.values()){Button tab=tabs[value.ordinal()];tab.setSelected(value==this.tab);tab.setBackground(bg(value==this.tab?PANEL:0));}layout.setSpanCount(covers()?2:columns);grid.setVisibility(rows.isEmpty()?GONE:VISIBLE);emptyPanel.setVisibility(rows.isEmpty()?VISIBLE:GONE);emptyPick.setVisibility(networkFolder==null&&!multiple&&group==null&&(tab==Tab.PHOTOS||tab==Tab.ALBUMS)?VISIBLE:GONE);((View)grid.getParent()).setVisibility(rows.isEmpty()?GONE:VISIBLE);monthRailVisibility(false);empty.setText(networkFolder!=null?"이 공유 폴더에 사진이나 동영상이 없습니다.":!allowed?"사진과 동영상을 보려면 접근을 허용하세요.":
            tab==Tab.SEARCH?"검색 결과가 없습니다. "+search.getText()+" "+filter+(partial?" · 허용된 사진에서 검색했습니다.":""):(tab==Tab.STORIES&&showBursts?"같은 앨범에서 4초 이내에 연속 촬영된 사진이 없습니다.":"사진과 동영상이 없습니다."));}

    /**
     * Raising generation and shutting the executors stop any pending background result from
     * updating the view after close.
     */
    void close(){closed=true;if(importPopup!=null)importPopup.dismiss();networkPicker.close();removeCallbacks(pollQueue);removeCallbacks(hideRail);dismissViewer();generation++;if(query!=null)query.cancel();grid.setAdapter(null);reader.shutdownNow();networkReader.shutdownNow();searches.shutdownNow();}

    /**
     * Two-finger pinches change the column count instead of scrolling; covers keep their fixed
     * layout.
     */
    private final class PinchGrid extends RecyclerView {
        private boolean pinching; private float span;
        PinchGrid(){super(GalleryHome.this.host);}
        /**
         * At pinch start a cancel event goes to the list and scrolling stops. Spreading over 1.28
         * times the start distance removes a column and pinching below 0.78 adds one, within 2..8;
         * from 200 px to 260 px the ratio is 1.3, so 3 columns become 2. The row under the fingers
         * keeps its offset and the span resets, so each step needs a new change.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event){GalleryHome home=GalleryHome.this;int action=event.getActionMasked();if(!home.covers()&&event.getPointerCount()==2&&(action==MotionEvent.ACTION_POINTER_DOWN||action==MotionEvent.ACTION_MOVE)){float next=(float)Math.hypot(event.getX(1)-event.getX(0),event.getY(1)-event.getY(0));if(!pinching){MotionEvent cancel=MotionEvent.obtain(event);cancel.setAction(MotionEvent.ACTION_CANCEL);super.dispatchTouchEvent(cancel);cancel.recycle();stopScroll();pinching=true;span=next;}else if(span>0&&(next/span>1.28f||next/span<0.78f)){float x=(event.getX(0)+event.getX(1))/2,y=(event.getY(0)+event.getY(1))/2;View anchor=findChildViewUnder(x,y);int position=anchor==null?NO_POSITION:getChildAdapterPosition(anchor);int offset=anchor==null?0:anchor.getTop();home.columns=Math.max(2,Math.min(8,home.columns+(next>span?-1:1)));home.layout.setSpanCount(home.columns);home.adapter.notifyDataSetChanged();if(position>=0)home.layout.scrollToPositionWithOffset(position,offset);home.host.getPreferences(0).edit().putInt("galleryColumns",home.columns).apply();span=next;}return true;}
            // Once pinching, the rest of the gesture is consumed until the last finger lifts or it
            // is cancelled.
            if(pinching){if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)pinching=false;return true;}
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Two view types: date headers as text rows and media as Tile views.
     */
    private final class Tiles extends RecyclerView.Adapter<RecyclerView.ViewHolder> { private static final int DATE=0,MEDIA=1;
        public int getItemCount(){return rows.size();}
        public int getItemViewType(int position){return rows.get(position).item==null?DATE:MEDIA;}
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int type){if(type==MEDIA)return new RecyclerView.ViewHolder(new Tile()){};TextView label=text("",15,INK);label.setTypeface(null,Typeface.BOLD);label.setPadding(dp(4),dp(10),0,dp(4));label.setLayoutParams(new RecyclerView.LayoutParams(-1,dp(44)));return new RecyclerView.ViewHolder(label){};}
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){Row row=rows.get(position);Item item=row.item;View view=holder.itemView;if(item==null)((TextView)view).setText(row.label);else((Tile)view).bind(row);}
        /**
         * Tiles refresh check marks when attached, since selection may change while they are off
         * screen.
         */
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder){if(holder.itemView instanceof Tile)((Tile)holder.itemView).showSelection();}
        /**
         * Recycled tiles drop pending loads and bitmaps so a reused view never shows an old image.
         */
        @Override public void onViewRecycled(RecyclerView.ViewHolder holder){if(holder.itemView instanceof Tile)((Tile)holder.itemView).clearImage();} }

    final class Tile extends FrameLayout {
        final ImageView image; final TextView label,check; Row displayed; Bitmap listingBitmap; NetworkThumbnails.Request loading;
        /**
         * The label covers the bottom of the tile and the check sits in the top corner.
         */
        Tile(){super(GalleryHome.this.host);setPadding(dp(1),dp(1),dp(1),dp(1));setFocusable(true);image=new ImageView(host);image.setBackgroundColor(PANEL);image.setScaleType(ImageView.ScaleType.CENTER_CROP);addView(image,new LayoutParams(-1,-1));label=text("",13,INK);label.setSingleLine(true);label.setEllipsize(TextUtils.TruncateAt.END);label.setPadding(dp(6),0,dp(6),0);label.setBackgroundColor(0xbe141924);addView(label,new LayoutParams(-1,dp(30),Gravity.BOTTOM));check=text("",16,INK);check.setGravity(Gravity.CENTER);addView(check,new LayoutParams(dp(26),dp(26),Gravity.TOP|Gravity.RIGHT));}

        /**
         * Height is forced to the measured width, so every tile is square.
         */
        @Override protected void onMeasure(int width,int height){super.onMeasure(width,MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(width),MeasureSpec.EXACTLY));}

        /**
         * The caption is the cover label, a video mark, or the tag badge; an empty caption hides
         * it. Videos are dimmed and marked as excluded while selecting. Binding uses the grid
         * width over the span count as the decode size, reuses a cached network thumbnail or loads
         * one only while no viewer is showing. Glide keys local images on the modified time so
         * edited files reload, and keeps software bitmaps so they can be copied as previews.
         */
        void showSelection(){Row row=displayed;if(row==null)return;Item source=row.item;boolean checked=selected.contains(source.uri),cover=covers(),excluded=!cover&&multiple&&source.video;String managed=row.label!=null?row.label:source.video?"▶ 동영상":row.badge!=null?row.badge:library.badge(source.uri);label.setVisibility(managed.isEmpty()?GONE:VISIBLE);label.setText(excluded?"보정 대상 제외":managed);image.setAlpha(excluded?0.35f:1f);check.setVisibility(!covers()&&multiple&&!source.video?VISIBLE:GONE);check.setText(checked?String.valueOf(selectionOrder.get(source.uri)):"○");check.setBackground(bg(checked?BLUE:0x88101722));setSelected(!covers()&&checked);setContentDescription(row.label==null?source.name+(source.video?" 동영상":"")+(checked?" 선택 "+selectionOrder.get(source.uri)+"번":""):row.label);} void bind(Row row){clearImage();Item item=row.item;displayed=row;showSelection();setOnClickListener(v->activate(item,false));setOnLongClickListener(v->{activate(item,true);return true;});int size=Math.max(1,(grid.getWidth()>0?grid.getWidth():getResources().getDisplayMetrics().widthPixels)/layout.getSpanCount());if(item.networkEntry!=null&&!item.video&&albumThumbnails!=null){int category=albumThumbnails.listingSize();Bitmap ready=albumThumbnails.cached(item.networkEntry,category);if(ready!=null)image.setImageBitmap(ready);else if(viewer==null||!viewer.isShowing())loading=albumThumbnails.load(item.networkEntry,category,bitmap->{if(displayed==row)image.setImageBitmap(bitmap);});return;}if(item.networkEntry!=null&&viewer!=null&&viewer.isShowing())return;Glide.with(host).load(item.uri).signature(new ObjectKey(item.modified)).override(size,size).error(android.R.drawable.ic_menu_report_image).fitCenter().disallowHardwareConfig().into(new DrawableImageViewTarget(image){@Override protected void setResource(Drawable resource){listingBitmap=resource instanceof BitmapDrawable?((BitmapDrawable)resource).getBitmap():null;super.setResource(resource);}});} void clearImage(){if(loading!=null){loading.discard();loading=null;}Glide.with(host.getApplicationContext()).clear(image);image.setImageDrawable(null);listingBitmap=null;} }
}
