/*
 * Builds a full-screen Android view for browsing one network folder's entries. It has a header
 * with a breadcrumb and the current folder name, an optional search field, a three-way type
 * filter, a list or grid of entries, and an empty-state message. The constructor builds the
 * widgets, restores grid mode and sort order from the activity's private preferences, and ends by
 * calling refresh. refresh refills the shared visible list in place from entries, using the
 * filter, query and sort. showItems swaps between list and grid over that same list. Clicks, long
 * clicks and menu choices go back to the caller's callbacks.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class NetworkBrowserView extends LinearLayout {
    /**
     * Colors are packed ARGB ints, the form taken by setBackgroundColor and setTextColor.
     */
    static final int BACKGROUND = -15656667;
    private static final int SURFACE = -14668480;
    private static final int INK = -1117190;
    private static final int MUTED = -5522482;
    private static final int BLUE = -5846273;
    private final Activity host;
    /**
     * entries is held by reference and only read. visible is the filtered, sorted subset the
     * adapter reads, so refresh clears and refills it in place rather than replacing it.
     */
    private final List<NetworkShare.Entry> entries;
    private final List<NetworkShare.Entry> visible = new ArrayList<>();
    /**
     * open gets the clicked entry plus a copy of the visible list. manage may be null, and then
     * long clicks are not wired.
     */
    private final BiConsumer<NetworkShare.Entry, List<NetworkShare.Entry>> open; private final Consumer<NetworkShare.Entry> manage;
    private final NetworkThumbnails previews;
    private final EditText search; private final ImageButton searchButton, layoutButton; private final FrameLayout content; private final TextView empty;
    private NetworkEntryAdapter adapter; private final Button[] filters = new Button[3];
    /**
     * kind indexes filters: 0 is all, 1 is media that is not video, and 2 is video. sort indexes
     * sortNames: 0 is by name, 1 is newest modified first, and 2 is largest size first.
     */
    private int kind, sort; private boolean gridMode; private AbsListView items; private final String[] sortNames = {
        "이름순", "최신순", "큰 파일순" };
    NetworkBrowserView(Activity host, Uri url, List<NetworkShare.Entry> entries, Runnable back, Runnable close,
                       Runnable connections, Runnable newFolder,
                       BiConsumer<NetworkShare.Entry, List<NetworkShare.Entry>> open,
                       Consumer<NetworkShare.Entry> manage,
                       Consumer<List<NetworkShare.Entry>> album) {
        // Supplies a NetworkThumbnails built for the host when the caller gives none.
        this(host, url, entries, back, close, connections, newFolder, open, manage, album,
                new NetworkThumbnails(host));
    }
    NetworkBrowserView(Activity host, Uri url, List<NetworkShare.Entry> entries, Runnable back, Runnable close,
                       Runnable connections, Runnable newFolder,
                       BiConsumer<NetworkShare.Entry, List<NetworkShare.Entry>> open,
                       Consumer<NetworkShare.Entry> manage,
                       Consumer<List<NetworkShare.Entry>> album,
                       NetworkThumbnails previews) {
        super(host); this.host=host; this.entries=entries; this.open=open; this.manage=manage;
        this.previews=previews;
        gridMode=host.getPreferences(Activity.MODE_PRIVATE).getBoolean("networkFileGrid",false);
        setOrientation(VERTICAL); setBackgroundColor(BACKGROUND); setFocusableInTouchMode(true);
        // Clamping keeps sortNames[sort] and findItem(10+sort) valid for any stored value, so a
        // stored 5 becomes 2 and -1 becomes 0.
        sort=Math.max(0,Math.min(2,host.getPreferences(Activity.MODE_PRIVATE).getInt("networkFileSort",0)));
        LinearLayout top=new LinearLayout(host);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(4), dp(6), dp(4), dp(2));
        addView(top, -1, -2);
        // Back first closes an open search. The back callback runs only when search was not
        // visible.
        icon(top, R.drawable.net_back, "뒤로", () -> { if (!closeSearch()) back.run(); });
        LinearLayout crumbs=new LinearLayout(host);
        crumbs.setOrientation(VERTICAL);
        crumbs.setPadding(dp(3),0,0,0);
        top.addView(crumbs, new LayoutParams(0,-2,1));
        List<String> pathNames=new ArrayList<>();
        // The breadcrumb always starts with the root query parameter. Tree URIs add their repeated
        // name parameters; other URIs add every path segment after the first.
        pathNames.add(url.getQueryParameter("root"));
        if(LinkedMediaFolder.isTree(url)) pathNames.addAll(url.getQueryParameters("name"));
        else pathNames.addAll(url.getPathSegments().subList(1,url.getPathSegments().size()));
        // The last name becomes the title and the rest the breadcrumb. For example, [share, a, b]
        // gives title "b" and path "share  ›  a". With only the root, the list left is empty and a
        // fixed label is shown instead.
        String currentName=pathNames.remove(pathNames.size()-1);
        TextView path=label(pathNames.isEmpty()?"네트워크 폴더":
                TextUtils.join("  ›  ",pathNames),12,MUTED);
        path.setSingleLine();
        // Ellipsizing at the start keeps the deepest folders visible.
        path.setEllipsize(TextUtils.TruncateAt.START);
        crumbs.addView(path);
        TextView current=label(currentName,22,INK);
        current.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        current.setSingleLine(); current.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        crumbs.addView(current);
        searchButton=icon(top, R.drawable.net_search, "파일 검색", this::toggleSearch);
        // No handler is passed here because the popup is anchored to this button, which its own
        // initializer's lambda cannot reference. The listener is attached further down.
        ImageButton menu=icon(top, R.drawable.net_menu, "폴더 메뉴", null);
        search=new EditText(host); search.setSingleLine(); search.setTextSize(16);
        search.setTextColor(INK); search.setHintTextColor(MUTED); search.setHint("이 폴더에서 검색");
        search.setContentDescription("이 폴더에서 검색");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The search key only hides the keyboard, since filtering already runs on every text
        // change.
        search.setOnEditorActionListener((v,a,e)->{if(a!=EditorInfo.IME_ACTION_SEARCH)return false;
            host.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(v.getWindowToken(),0);return true;});
        search.setBackground(shape(SURFACE,12)); search.setPadding(dp(14),0,dp(12),0);
        LayoutParams params=new LayoutParams(-1,dp(48)); params.setMargins(dp(16),dp(4),dp(16),0);
        addView(search,params); search.setVisibility(GONE);
        LinearLayout bar=new LinearLayout(host); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(3), dp(12), dp(3)); addView(bar,-1,-2);
        String[] names={ "전체", "사진", "동영상" };
        for(int i=0;i<filters.length;i++) { Button b=new Button(host,null,
                android.R.attr.borderlessButtonStyle); b.setText(names[i]); b.setTextSize(15);
            b.setMinWidth(dp(56)); b.setMinimumWidth(dp(56));
            b.setPadding(dp(12),0,dp(12),0);
            b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48));
            // Each button stores its index as kind, so the button order must match the kind values
            // used in refresh.
            final int f=i; b.setOnClickListener(v->{kind=f;refresh();});
            filters[i]=b; bar.addView(b); }
        bar.addView(new View(host), new LayoutParams(0,1,1));
        // The new mode is saved before showItems rebuilds the view with it.
        layoutButton=icon(bar, R.drawable.net_grid, "격자로 보기", ()->{
            gridMode=!gridMode;
            host.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putBoolean("networkFileGrid", gridMode).apply();
            showItems();
        });
        View divider=new View(host); divider.setBackgroundColor(-13944501);
        addView(divider,-1,dp(1));
        // Weight 1 with zero height gives content all the space left below the header, search
        // field and filter bar.
        content = new FrameLayout(host); addView(content, new LayoutParams(-1, 0, 1));
        empty=label("",16,MUTED); empty.setGravity(Gravity.CENTER);
        empty.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(empty, new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
        // showItems must run before refresh, because refresh calls notifyDataSetChanged on the
        // adapter that showItems creates.
        showItems();
        menu.setOnClickListener(button -> { PopupMenu popup=new PopupMenu(host,menu,Gravity.END); Menu m=popup.getMenu();
            // The album item is enabled only if some visible entry passes
            // NetworkFolderDialog.media. The new-folder item appears only when that callback is
            // given.
            m.add(0,1,0,"앨범으로 보기").setEnabled(visible.stream().anyMatch(NetworkFolderDialog::media)); if(newFolder!=null) m.add(0,2,1,"새 폴더");
            // Sort items use group 7 and ids 10 to 12, so the listener gets sort back by
            // subtracting 10. The group is single-choice checkable, with the current sort checked.
            Menu order=m.addSubMenu("정렬 · "+sortNames[sort]); for(int i=0;i<sortNames.length;i++) order.add(7,10+i,i,sortNames[i]);
            order.setGroupCheckable(7,true,true); order.findItem(10+sort).setChecked(true);
            m.add("연결 관리").setOnMenuItemClickListener(item -> { connections.run(); return true; });
            m.add("닫기").setOnMenuItemClickListener(item -> { close.run(); return true; });
            // Id 1 passes a copy of the visible list to album. Group 7 saves the new sort and
            // refreshes. The connection and close items consume their clicks through their own
            // item listeners.
            popup.setOnMenuItemClickListener(item -> { if(item.getItemId()==1) album.accept(visibleEntries()); else if(item.getItemId()==2&&newFolder!=null){ newFolder.run(); return true; }
                else if(item.getGroupId()==7){sort=item.getItemId()-10; host.getPreferences(Activity.MODE_PRIVATE).edit().putInt("networkFileSort",sort).apply(); refresh(); return true;} else return false; return true; }); popup.show(); });
        // Every text change triggers a full refresh.
        search.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            @Override public void onTextChanged(CharSequence s,int a,int b,int c){refresh();}@Override public void afterTextChanged(Editable s){}});
        refresh(); }
    private void showItems() {
        // Remembers the first visible position so the new list or grid can scroll back to it.
        int first=items==null?0:Math.max(0,items.getFirstVisiblePosition());
        // The old view is removed and its adapter detached before the replacement is built.
        if(items!=null) { content.removeView(items); items.setAdapter(null); }
        if(gridMode) {
            GridView grid=new GridView(host);
            grid.setColumnWidth(dp(144)); grid.setNumColumns(GridView.AUTO_FIT);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setGravity(Gravity.CENTER);
            grid.setPadding(dp(8),dp(4),dp(8),dp(4)); grid.setClipToPadding(false);
            items=grid;
        } else {
            ListView list=new ListView(host); list.setDivider(null); items=list;
        }
        layoutButton.setImageResource(gridMode?R.drawable.net_list:R.drawable.net_grid);
        layoutButton.setContentDescription(gridMode?"목록으로 보기":"격자로 보기");
        items.setVerticalScrollBarEnabled(false);
        items.setContentDescription("공유 폴더와 미디어 파일");
        // A new adapter is made for each view, but it wraps the same visible list that refresh
        // mutates.
        adapter=new NetworkEntryAdapter(host,visible,false,manage,gridMode,previews);
        items.setAdapter(adapter);
        // The list passed to open is a copy, so later refreshes do not change what the callback
        // holds.
        items.setOnItemClickListener((l,v,p,id)->open.accept(adapter.getItem(p),visibleEntries()));
        if(manage!=null) items.setOnItemLongClickListener((l,v,p,id)->{manage.accept(adapter.getItem(p));return true;});
        // Inserting at index 0 places items below the empty label, so the label draws on top.
        content.addView(items, 0, new FrameLayout.LayoutParams(-1,-1));
        if(first>0) items.setSelection(first);
    }
    /**
     * refresh trims the query and lowercases it with Locale.ROOT. An empty query matches every
     * name, because contains("") is always true.
     */
    private List<NetworkShare.Entry> visibleEntries(){return new ArrayList<>(visible);}    private void refresh() { String q=search.getText().toString().trim().toLowerCase(Locale.ROOT); visible.clear();
        for(NetworkShare.Entry e:entries) if((kind==0||(kind==1&&NetworkFolderDialog.media(e)&&!e.isVideo())||(kind==2&&e.isVideo()))&& e.name.toLowerCase(Locale.ROOT).contains(q)) visible.add(e);
        Comparator<NetworkShare.Entry> name=Comparator.comparing(e->e.name,String.CASE_INSENSITIVE_ORDER);
        // Sort 1 and 2 order by modified or size, descending, with ties broken by name. For
        // example, sizes 10, 30, 30 with names b, A, c give A(30), c(30), b(10).
        Comparator<NetworkShare.Entry> byValue=sort==0?name:Comparator.<NetworkShare.Entry,Long>comparing(e->sort==1?e.modified:e.size).reversed().thenComparing(name);
        // The key !directory is false for directories, and false sorts first, so folders always
        // come before files.
        visible.sort(Comparator.<NetworkShare.Entry,Boolean>comparing(e->!e.directory).thenComparing(byValue));
        adapter.notifyDataSetChanged(); empty.setVisibility(visible.isEmpty()?VISIBLE:GONE);
        // A search with no results takes priority over the filter-specific empty messages.
        empty.setText(!q.isEmpty()?"검색 결과가 없습니다":kind==1?"이 폴더에 사진이 없습니다":kind==2?"이 폴더에 동영상이 없습니다":"빈 폴더입니다");
        // Every button's color, weight and background is reset on each refresh to match the
        // current kind.
        for(int i=0;i<filters.length;i++) { Button b=filters[i]; boolean on=kind==i; b.setSelected(on); b.setTextColor(on?BLUE:MUTED);
            b.setTypeface(Typeface.DEFAULT,on?Typeface.BOLD:Typeface.NORMAL);
            b.setBackground(new RippleDrawable(ColorStateList.valueOf(946841055), shape(on?SURFACE:BACKGROUND,16),null)); } }
    /**
     * When search is already open, a tap closes it. Otherwise the field is shown and focused. The
     * keyboard request is posted so it runs after the field becomes visible.
     */
    private void toggleSearch() { if(closeSearch())return; searchButton.setImageResource(R.drawable.net_close); searchButton.setContentDescription("검색 닫기"); search.setVisibility(VISIBLE);
        search.requestFocus(); search.post(()->host.getSystemService(InputMethodManager.class).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT)); }
    /**
     * Returns whether search was open. Clearing the text fires the watcher, which refreshes back
     * to the unfiltered list. Focus then returns to this view, which was made focusable in touch
     * mode.
     */
    boolean closeSearch(){if(search.getVisibility()!=VISIBLE)return false;
        host.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(),0);
        search.setText("");search.setVisibility(GONE);searchButton.setImageResource(R.drawable.net_search);
        searchButton.setContentDescription("파일 검색");requestFocus();return true;}
    private TextView label(String s, int size, int c) { TextView v=new TextView(host); v.setText(s); v.setTextColor(c); v.setTextSize(size); return v; }
    private ImageButton icon(LinearLayout parent, int drawable, String name, Runnable click) {
        ImageButton b=new ImageButton(host,null,android.R.attr.borderlessButtonStyle); b.setImageResource(drawable); b.setContentDescription(name);
        parent.addView(b, new LayoutParams(dp(48),dp(48))); if(click!=null) b.setOnClickListener(v->click.run()); return b; }
    private GradientDrawable shape(int c, int r) { GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} }
