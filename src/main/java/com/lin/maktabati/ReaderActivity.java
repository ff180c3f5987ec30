/*
 * Shows one book as a PDF inside the app, rendering one page at a time into an ImageView and
 * letting the reader page with buttons, horizontal swipes or a jump dialog. On first open the file
 * is downloaded from Drive into the cache directory on a background thread, and later opens read
 * it straight from that cache; the Android PdfRenderer then draws each page into a bitmap sized
 * from the screen width and the per-book zoom. Each page change writes the page index, a finished
 * flag and the zoom into the "maktabati" SharedPreferences under keys suffixed with the book id,
 * and hands off to SyncHelper. Saving a bookmark needs a Google account, so it can start a Google
 * Sign-In round trip and complete the save once it returns. A feedback dialog is offered after one
 * minute of foreground reading, at most once per day, with the elapsed time frozen in onPause and
 * resumed in onResume.
 */
package com.lin.maktabati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// قارئ PDF داخل التطبيق: تحميل الملف مرة واحدة إلى cache ثم قراءته صفحة صفحة.
public class ReaderActivity extends Activity {
    /**
     * Request code for the sign-in activity, matched in onActivityResult to recognise its result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Client ID passed to requestIdToken so the returned account carries an ID token, which is
     * stored and given to SyncHelper.recordSignIn.
     */
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * id keys every preference entry and the cache file name; fileId is the Drive file identifier
     * used in the download and "open in Drive" URLs.
     */
    private String id, title, fileId;
    private int totalPages;
    /**
     * The progress bar, status text and page view are created in onCreate and touched by loadPdf
     * and renderPage, so those must run after onCreate has built them.
     */
    private ProgressBar bar;
    private TextView statusText, pageLabel;
    private ImageView pageView;
    /**
     * Both stay null until openRenderer succeeds; savePosition, renderPage, goToPage and the swipe
     * handler all do nothing while renderer is null.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor pfd;
    private Bitmap currentBmp;       // مرجع صفحة الـ PDF الحالية — نحرّرها عند التبديل لتفادي نفاد الذاكرة
    /**
     * Zero-based index of the page on screen; the label and the "resume from" dialog show it plus
     * one.
     */
    private int page = 0;
    private int zoomPct = 100;       // نسبة التكبير (100 = تلاؤم كامل مع العرض)
    private TextView zoomLabel;
    private Button zoomOutBtn, zoomInBtn;

    // إعدادات القارئ: موضع القراءة والتكبير وحالة الإتمام لكل كتاب
    private SharedPreferences rprefs;
    private boolean finishedToastShown = false;   // لمنع تكرار رسالة "أتممت الكتاب"

    // مؤقّت ملاحظات القارئ
    private Handler feedbackHandler = new Handler();
    /**
     * Created lazily in scheduleFeedback and reused, so removeCallbacks can cancel the exact
     * instance that was posted.
     */
    private Runnable feedbackRunnable;
    /**
     * Foreground reading time already counted toward the one-minute threshold, carried across
     * pause and resume.
     */
    private long feedbackAccumMs = 0;
    /**
     * Wall-clock start of the current counting stretch; 0 means no stretch is running.
     */
    private long feedbackSessionStart = 0;
    /**
     * Set once the one-minute countdown has started for this activity, so later page turns do not
     * restart it.
     */
    private boolean feedbackTimerArmed = false;
    /**
     * Set when the feedback dialog has been shown, which stops every further schedule, pause and
     * show attempt.
     */
    private boolean feedbackShownSession = false;

    /**
     * Returns 0 when no position was saved for this book, which openRenderer treats as "start from
     * the first page".
     */
    private int savedPage() { return rprefs != null ? rprefs.getInt("pos_" + id, 0) : 0; }
    // هل قرأ هذا الكتاب كاملاً من قبل؟
    private boolean isDone() { return rprefs != null && rprefs.getBoolean("done_" + id, false); }

    // يحفظ موقع القراءة (يُستدعى عند تقليب الصفحة وعند الإغلاق) ثم يزامنه عبر SyncHelper.
    // showToast → إشعار ظاهر.
    private void savePosition(boolean showToast) {
        // Every failure is swallowed so a preference or sync error never interrupts a page turn or
        // leaving the screen.
        try {
            // Nothing is written before a PDF is open, because the finished flag needs the page
            // count.
            if (rprefs == null || renderer == null) return;
            int total = renderer.getPageCount();
            // Reaching the last page marks the book done; for example with 10 pages, page index 9
            // gives done = true, and turning back to index 8 clears it again.
            boolean done = page >= total - 1;
            rprefs.edit().putInt("pos_" + id, page).putBoolean("done_" + id, done).apply();
            // The position is passed to SyncHelper straight after the local write, so the synced
            // value matches what was just stored.
            SyncHelper.syncPutNow(this);
            if (showToast) Toast.makeText(this, "تم حفظ الصفحة " + (page + 1) + " ✓", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) { /* لا نُسقط التطبيق بسبب خطأ عند الحفظ */ }
    }

    // إشارة مرجعية: دائماً عبر حساب Google. إن لم يكن مسجَّلاً دخول نطلب منه التسجيل أولاً.
    private void saveBookmark() {
        // A stored google_email is the only test for being signed in; the account is not
        // re-checked with Google here.
        if (rprefs != null && rprefs.getString("google_email", null) != null) {
            savePosition(true);
        } else {
            // Remembered so onReaderSignedIn can save the position once the sign-in activity
            // returns successfully.
            pendingBookmark = true;   // احفظ الموقع لاحقاً بعد تسجيل الدخول
            Toast.makeText(this, "سجّل الدخول بحساب Google باش تحفظ الصفحة", Toast.LENGTH_LONG).show();
            startSignIn();
        }
    }

    // ============ تسجيل الدخول عبر Google (من شاشة القارئ) ============
    // الإشارة المعلّقة تُحفظ مرة واحدة بعد نجاح تسجيل الدخول.
    private boolean pendingBookmark = false;
    /**
     * Built once by getSignInClient and reused for every later sign-in attempt from this screen.
     */
    private GoogleSignInClient signInClient;

    /**
     * Builds the client on first use with the default sign-in options plus an ID token and the
     * email address.
     */
    private GoogleSignInClient getSignInClient() {
        if (signInClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(WEB_CLIENT_ID).requestEmail().build();
            signInClient = GoogleSignIn.getClient(this, gso);
        }
        return signInClient;
    }

    /**
     * Launches the Google Sign-In activity; its result arrives in onActivityResult under
     * RC_SIGN_IN.
     */
    private void startSignIn() {
        try {
            // Checks Google Play services first and stops with a message when they are missing or
            // outdated, so the sign-in intent is never started without them.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (status != ConnectionResult.SUCCESS) {
                Toast.makeText(this,
                        "خدمات Google Play غير متوفرة أو قديمة — حدّثها من Play Store وحاول مرة أخرى",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Any exception from building or launching the intent is caught below and shown as a
            // toast instead of closing the reader.
            startActivityForResult(getSignInClient().getSignInIntent(), RC_SIGN_IN);
        } catch (Throwable e) {
            Toast.makeText(this, "تعذّر فتح تسجيل الدخول: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the signed-in account in preferences and then completes a bookmark that was waiting
     * for sign-in.
     */
    private void onReaderSignedIn(GoogleSignInAccount acct) {
        // An account without an email counts as a failed sign-in, so a pending bookmark is dropped
        // rather than saved.
        if (acct == null || acct.getEmail() == null) {
            Toast.makeText(this, "فشل تسجيل الدخول — حاول مرة أخرى", Toast.LENGTH_LONG).show();
            pendingBookmark = false; return;
        }
        // Null display name and token are stored as empty strings; removing skipSignIn clears that
        // earlier choice once an account is present.
        if (rprefs != null) {
            rprefs.edit().putString("google_email", acct.getEmail())
                    .putString("google_name", acct.getDisplayName() == null ? "" : acct.getDisplayName())
                    .putString("google_id_token", acct.getIdToken() == null ? "" : acct.getIdToken())
                    .putLong("google_token_at", System.currentTimeMillis())
                    .remove("skipSignIn").apply();
        }
        // The token is passed on even when null, as getIdToken returned it.
        SyncHelper.recordSignIn(acct.getIdToken());
        // The flag is cleared before saving so the bookmark is written only once per sign-in.
        if (pendingBookmark) { pendingBookmark = false; savePosition(true); }  // نفّذ الإشارة بعد التسجيل
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in request code is handled; other results pass through to the superclass
        // call above.
        if (requestCode == RC_SIGN_IN) {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which lands
                // in the catch below.
                GoogleSignInAccount acct = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);
                onReaderSignedIn(acct);
            } catch (Throwable e) {
                Toast.makeText(this, "فشل تسجيل الدخول — حاول مرة أخرى", Toast.LENGTH_LONG).show();
                // Clearing the pending flag stops a later, unrelated sign-in from saving a
                // bookmark the reader gave up on.
                pendingBookmark = false;
            }
        }
    }

    // تغيير التكبير وحفظه (لهذا الكتاب) ثم إعادة الرسم
    private void setZoom(int p) {
        try {
            // Keeps zoom within 75–300 percent; for example 300 + 25 = 325 becomes 300 and 75 − 25
            // = 50 becomes 75.
            zoomPct = Math.max(75, Math.min(300, p));
            if (rprefs != null) rprefs.edit().putInt("zoom_" + id, zoomPct).apply();
            if (zoomLabel != null) zoomLabel.setText(zoomPct + "%");
            // Buttons are refreshed before rendering so a bound is disabled even if renderPage
            // fails.
            updateZoomButtons();
            renderPage();
        } catch (Throwable e) { /* لا نُسقط التطبيق */ }
    }
    private void updateZoomButtons() {
        // At a bound the button is disabled and dimmed to 45 percent opacity; inside the range it
        // is enabled and opaque.
        if (zoomOutBtn != null) { zoomOutBtn.setEnabled(zoomPct > 75);  zoomOutBtn.setAlpha(zoomPct > 75 ? 1f : 0.45f); }
        if (zoomInBtn != null)  { zoomInBtn.setEnabled(zoomPct < 300);  zoomInBtn.setAlpha(zoomPct < 300 ? 1f : 0.45f); }
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding by adding 0.5 before
     * truncation; for example at density 2.625, dp(16) = 42.0 + 0.5, giving 42.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent it = getIntent();
        // Missing extras leave these null; a null id still builds keys such as "pos_null", and a
        // null title is shown as a default label.
        id = it.getStringExtra("id");
        title = it.getStringExtra("title");
        fileId = it.getStringExtra("fileId");
        // عدد صفحات الكتاب كما يأتي مع الطلب
        totalPages = it.getIntExtra("pages", 0);
        rprefs = getSharedPreferences("maktabati", MODE_PRIVATE);
        // The stored zoom is clamped on read with the same 75–300 range as setZoom, defaulting to
        // 100 for a book never zoomed.
        zoomPct = Math.max(75, Math.min(300, rprefs.getInt("zoom_" + id, 100)));   // استرجع تكبير هذا الكتاب

        // ===== تخطيط القارئ (مبني بالكود على الشاشة كاملة) =====
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFF2F7FA);   // خلفية القارئ ثابتة — لا ثيم ليلي
        // In these layout parameters -1 means MATCH_PARENT and -2 WRAP_CONTENT; a 0 size with
        // weight 1 takes the remaining space.
        root.setLayoutParams(new LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(10), dp(12), dp(6));
        top.setBackgroundColor(0xFF0B4F6C);
        // شريط علوي صغير: رجوع + العنوان + حفظ
        Button back = new Button(this);
        back.setText("→ رجوع");
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setTextColor(Color.WHITE);
        back.setTextSize(16);
        back.setSingleLine(true);
        back.setMinWidth(0); back.setMinimumWidth(0);
        back.setMinHeight(0); back.setMinimumHeight(0);
        back.setPadding(dp(12), dp(6), dp(12), dp(6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        TextView titleText = new TextView(this);
        titleText.setText(title == null ? "الكتاب" : title);
        titleText.setTextSize(16);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);          // العنوان وسط شريط القارئ
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));   // ياخذ كل المساحة بين الزرين
        // زر 🔖 إشارة مرجعية — يحفظ صفحة القراءة الحالية
        Button bookmark = new Button(this);
        bookmark.setText("🔖 حفظ");
        bookmark.setBackgroundColor(Color.TRANSPARENT);
        bookmark.setTextColor(Color.WHITE);
        bookmark.setTextSize(14);
        bookmark.setSingleLine(true);
        bookmark.setMinWidth(0); bookmark.setMinimumWidth(0);
        bookmark.setMinHeight(0); bookmark.setMinimumHeight(0);
        bookmark.setPadding(dp(10), dp(6), dp(10), dp(6));
        bookmark.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        bookmark.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveBookmark(); } });
        // Added in this order inside an RTL row, so back sits at the right edge and bookmark at
        // the left.
        top.addView(back); top.addView(titleText); top.addView(bookmark);
        root.addView(top);

        // خط مموج أسفل شريط القارئ
        WaveView wave = new WaveView(this);
        wave.setLayoutParams(new LayoutParams(-1, dp(18)));
        root.addView(wave);

        // ===== شريط أدوات العرض: التكبير + إعادة ضبط =====
        LinearLayout zoombar = new LinearLayout(this);
        zoombar.setOrientation(LinearLayout.HORIZONTAL);
        zoombar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        zoombar.setGravity(Gravity.CENTER_VERTICAL);
        zoombar.setPadding(dp(12), dp(2), dp(12), dp(6));
        zoombar.setLayoutParams(new LayoutParams(-1, -2));
        zoomOutBtn = new Button(this);
        zoomOutBtn.setText("−"); zoomOutBtn.setTextSize(20); zoomOutBtn.setTypeface(null, Typeface.BOLD);
        zoomOutBtn.setMinWidth(0); zoomOutBtn.setMinimumWidth(0);
        zoomOutBtn.setMinHeight(0); zoomOutBtn.setMinimumHeight(0);
        zoomOutBtn.setPadding(dp(12), dp(4), dp(12), dp(4));
        // Fixed 48×40 dp size keeps both zoom buttons the same size whatever glyph they show.
        zoomOutBtn.setLayoutParams(new LayoutParams(dp(48), dp(40)));
        zoomOutBtn.setBackgroundColor(Color.WHITE);
        zoomOutBtn.setTextColor(0xFF0B4F6C);
        // Each press changes zoom by 25 points; setZoom clamps the result and re-renders the page.
        zoomOutBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setZoom(zoomPct - 25); } });
        zoomLabel = new TextView(this);
        zoomLabel.setText(zoomPct + "%"); zoomLabel.setGravity(Gravity.CENTER); zoomLabel.setTextSize(16);
        zoomLabel.setTypeface(null, Typeface.BOLD); zoomLabel.setTextColor(0xFF12303F); zoomLabel.setSingleLine(true);
        zoomLabel.setPadding(dp(10), 0, dp(10), 0);
        zoomLabel.setLayoutParams(new LayoutParams(-2, -2));
        zoomInBtn = new Button(this);
        zoomInBtn.setText("+"); zoomInBtn.setTextSize(20); zoomInBtn.setTypeface(null, Typeface.BOLD);
        zoomInBtn.setMinWidth(0); zoomInBtn.setMinimumWidth(0);
        zoomInBtn.setMinHeight(0); zoomInBtn.setMinimumHeight(0);
        zoomInBtn.setPadding(dp(12), dp(4), dp(12), dp(4));
        zoomInBtn.setLayoutParams(new LayoutParams(dp(48), dp(40)));
        zoomInBtn.setBackgroundColor(Color.WHITE);
        zoomInBtn.setTextColor(0xFF0B4F6C);
        zoomInBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setZoom(zoomPct + 25); } });
        Button reset = new Button(this);
        reset.setText("إعادة الضبط"); reset.setTextSize(14); reset.setTextColor(0xFFFF6B4A);   // برتقالي (ثانوي)
        reset.setBackgroundColor(Color.TRANSPARENT);
        reset.setSingleLine(true); reset.setMinWidth(0); reset.setMinimumWidth(0); reset.setMinHeight(0); reset.setMinimumHeight(0);
        reset.setPadding(dp(10), dp(4), dp(10), dp(4));
        reset.setLayoutParams(new LayoutParams(0, -2, 1));   // ياخذ المساحة المتبقية (بجانب ± )
        reset.setGravity(Gravity.CENTER);
        reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setZoom(100); } });
        zoombar.addView(zoomOutBtn); zoombar.addView(zoomLabel); zoombar.addView(zoomInBtn); zoombar.addView(reset);
        root.addView(zoombar);
        // Sets the initial enabled state from the restored zoom, before any page is drawn.
        updateZoomButtons();

        // Hidden until a download starts; progress runs 0–100 as a percentage.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setVisibility(View.GONE); bar.setMax(100);
        // شريط التقدّم برتقالي (0xFFFF6B4A).
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFF6B4A));
        root.addView(bar);

        statusText = new TextView(this);
        statusText.setVisibility(View.GONE); statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(0xFF5A7280); statusText.setPadding(dp(8), dp(6), dp(8), dp(6));
        root.addView(statusText);

        // منطقة العرض تملأ الفراغ المتبقي — عمودياً (سكرول) + أفقياً عند زيادة التكبير (سكرول جانبي)
        HorizontalScrollView hScroll = new HorizontalScrollView(this);
        // Height 0 with weight 1 lets the page area fill the space left between the toolbars and
        // the navigation row.
        hScroll.setLayoutParams(new LayoutParams(-1, 0, 1));
        ScrollView scroll = new ScrollView(this);
        // HorizontalScrollView is a FrameLayout, hence FrameLayout parameters; the vertical
        // ScrollView nested inside gives scrolling in both directions once the page is wider than
        // the screen.
        scroll.setLayoutParams(new FrameLayout.LayoutParams(-2, -1));   // ارتفاع كامل، العرض حسب الصفحة
        pageView = new ImageView(this);
        // CENTER draws the bitmap without scaling, so zoom comes only from the bitmap size chosen
        // in renderPage.
        pageView.setScaleType(ImageView.ScaleType.CENTER);
        pageView.setPadding(dp(8), dp(4), dp(8), dp(4));
        scroll.addView(pageView);
        hScroll.addView(scroll);
        root.addView(hScroll);

        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(8), dp(8), dp(8), dp(12));
        nav.setLayoutParams(new LayoutParams(-1, -2));
        // أزرار التنقّل بخلفية ملوّنة — مو نص فقط
        prevBtn = new Button(this); prevBtn.setText("← السابقة");
        prevBtn.setLayoutParams(new LayoutParams(0, -2, 1));   // وزن متساوٍ
        prevBtn.setMinHeight(dp(48)); prevBtn.setMinimumWidth(0);
        prevBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        prevBtn.setTextSize(15);
        prevBtn.setSingleLine(true); prevBtn.setEllipsize(TextUtils.TruncateAt.END);
        prevBtn.setGravity(Gravity.CENTER);
        prevBtn.setBackgroundColor(Color.WHITE);               // زر السابقة أبيض بنص داكن
        prevBtn.setTextColor(0xFF0B4F6C);
        // Disabled until the first page renders, when updateNavButtons sets the real state.
        prevBtn.setEnabled(false);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guards against going below the first page even though the button is disabled
                // there.
                if (page > 0) { page--; renderPage(); }
            }
        });
        pageLabel = new TextView(this); pageLabel.setText("...");
        pageLabel.setGravity(Gravity.CENTER); pageLabel.setTextSize(15);
        pageLabel.setTextColor(0xFFFF6B4A);   // "صفحة x من z" بالبرتقالي ثانوي
        pageLabel.setTypeface(null, Typeface.BOLD);
        // Tapping the page label opens the jump-to-page dialog.
        pageLabel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showJumpDialog(); } });
        pageLabel.setSingleLine(true); pageLabel.setEllipsize(TextUtils.TruncateAt.END);
        pageLabel.setPadding(dp(8), 0, dp(8), 0);              // مسافة كافية عن الأزرار/الحافة
        pageLabel.setLayoutParams(new LayoutParams(-2, -2));   // عرض حسب النص (لا يأخذ وزن فيضغط الأزرار)
        nextBtn = new Button(this); nextBtn.setText("التالية →");
        nextBtn.setLayoutParams(new LayoutParams(0, -2, 1));   // وزن متساوٍ مع السابقة
        nextBtn.setMinHeight(dp(48)); nextBtn.setMinimumWidth(0);
        nextBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        nextBtn.setTextSize(15);
        nextBtn.setSingleLine(true); nextBtn.setEllipsize(TextUtils.TruncateAt.END);
        nextBtn.setGravity(Gravity.CENTER);
        nextBtn.setBackgroundColor(0xFFFF6B4A);                // برتقالي ثانوي
        nextBtn.setTextColor(Color.WHITE);
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The upper bound comes from the renderer's page count, not from the "pages"
                // extra.
                if (renderer != null && page < renderer.getPageCount() - 1) { page++; renderPage(); }
            }
        });
        nav.addView(prevBtn); nav.addView(pageLabel); nav.addView(nextBtn);
        root.addView(nav);

        // loadPdf runs last because it uses the progress bar and status text created above.
        setContentView(root);
        loadPdf();
    }

    // مسار الملف المحفوظ محلياً في cache.
    private File cachedFile() {
        // One cache file per book id under cacheDir/books; it may be removed whenever the system
        // clears the app cache, which makes the next open download again.
        File dir = new File(getCacheDir(), "books");
        return new File(dir, id + ".pdf");
    }

    // يحمّل الـ PDF مرة واحدة فقط؛ في المرات التالية يفتحه مباشرة من cache.
    private void loadPdf() {
        final File f = cachedFile();
        // A cached file of 1000 bytes or less is treated as absent and downloaded again,
        // overwriting it.
        if (f.exists() && f.length() > 1000) { openRenderer(f); return; }

        // أول فتح — حمّل من رابط مباشر مع عرض نسبة التقدّم
        bar.setVisibility(View.VISIBLE); bar.setProgress(0);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("جارٍ تحميل الكتاب لأول مرة... 0%");
        // The base address comes from the driveUrl system property when it is set, otherwise the
        // public Drive host.
        final String url = System.getProperty("driveUrl", "https://drive.google.com") + "/uc?export=download&id=" + fileId;
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null; InputStream in = null; FileOutputStream out = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // Connect timeout 20 s and read timeout 60 s; hitting either throws into the catch
                // below, which deletes the partial file.
                c.setConnectTimeout(20000); c.setReadTimeout(60000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "Maktabati/2.6.8");
                // -1 when the server sends no length, in which case the displayed percentage stays
                // at 0 for the whole download.
                int total = c.getContentLength();
                // A page (such as Drive's warning for a large file) in place of the book is a failure,
                // so it is never cached as the PDF.
                String type = c.getContentType();
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK
                        || (type != null && type.startsWith("text/html")))
                    throw new IOException("الخادم لم يرسل ملف PDF (" + c.getResponseCode() + " " + type + ")");
                in = c.getInputStream();
                // Creates the books directory on first download; the stream below creates or
                // truncates the file.
                f.getParentFile().mkdirs();
                out = new FileOutputStream(f);
                byte[] buf = new byte[16384];
                long done = 0; int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n); done += n;
                    // Computed in long to avoid overflow on large files; for example 1,250,000 of
                    // 5,000,000 bytes gives 25.
                    final int pct = total > 0 ? (int)(done * 100 / total) : 0;
                    // Progress is posted to the UI thread once per read buffer of up to 16 KB,
                    // because views may only be changed there.
                    runOnUiThread(new Runnable() { public void run() {
                        bar.setProgress(pct);
                        statusText.setText("جارٍ تحميل الكتاب لأول مرة... " + pct + "%");
                    }});
                }
                // Streams are closed before the renderer opens the file, so the whole file is
                // flushed to disk first.
                out.close(); in.close();
                runOnUiThread(new Runnable() { public void run() {
                    // Left during the download: the file stays cached, and no renderer opens that
                    // onDestroy, which has already run, would not close.
                    if (isDestroyed()) return;
                    bar.setVisibility(View.GONE); statusText.setVisibility(View.GONE);
                    Toast.makeText(ReaderActivity.this, "تحميل تم ✓", Toast.LENGTH_SHORT).show();
                    openRenderer(f);
                }});
            } catch (final Exception e) {
                // Cleanup on failure: close both streams, drop the connection and delete the
                // partial file so it is never taken as a cached book.
                try { if (out != null) out.close(); } catch (Exception ignore) {}
                try { if (in != null) in.close(); } catch (Exception ignore) {}
                if (c != null) c.disconnect();
                // Deleting here also means a half-written file can never pass the size check in
                // loadPdf.
                f.delete();
                runOnUiThread(new Runnable() { public void run() {
                    bar.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("فشل تحميل الكتاب: " + e.getMessage()
                        + "\nتحقق من الإنترنت وحاول مرة أخرى.");
                    Toast.makeText(ReaderActivity.this, "فشل التحميل — حاول مرة أخرى", Toast.LENGTH_LONG).show();
                    // Retry and "open in Drive" are appended to the end of the root layout, below
                    // the navigation row, as two adjacent views.
                    Button retry = new Button(ReaderActivity.this);
                    retry.setText("إعادة المحاولة");
                    retry.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Removes this button and "افتح في Drive" after it; a new failure adds
                            // them again.
                            LinearLayout p = (LinearLayout) v.getParent();
                            p.removeViews(p.indexOfChild(v), 2);
                            loadPdf();
                        }
                    });
                    ((LinearLayout)statusText.getParent()).addView(retry);
                    // زر بديل: افتح في Drive كاحتياط
                    Button openDrive = new Button(ReaderActivity.this);
                    openDrive.setText("افتح في Drive");
                    openDrive.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Hands the Drive view URL to whatever app handles ACTION_VIEW for it.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://drive.google.com/file/d/" + fileId + "/view")));
                        }
                    });
                    ((LinearLayout)statusText.getParent()).addView(openDrive);
                }});
            }
        }}).start();
    }

    private void openRenderer(File f) {
        try {
            // Read-only descriptor; it must stay open for the renderer's lifetime and is closed in
            // onDestroy after the renderer.
            pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pfd);
            // Page count and saved index are captured as finals for the dialog callbacks below.
            final int total = renderer.getPageCount();
            final int saved = savedPage();
            try {
                // A finished book asks whether to restart or open the last page; the dialog cannot
                // be dismissed, so nothing is drawn until one button is chosen.
                if (isDone()) {
                    new AlertDialog.Builder(this)
                        .setTitle("أتممت هذا الكتاب ✓")
                        .setMessage("قرأت هذا الكتاب كاملا من قبل — شنو بغيتي تدير؟")
                        .setCancelable(false)
                        .setPositiveButton("إعادة القراءة", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // Restarting clears the done flag first, then renderPage saves
                                // page 0 with done false.
                                page = 0; rprefs.edit().putBoolean("done_" + id, false).apply(); renderPage();
                            }})
                        .setNegativeButton("آخر صفحة", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { page = total - 1; renderPage(); }})
                        .show();
                } else if (saved > 0 && saved < total) {
                    // Offered only when the saved index is inside the book; for example saved 4 in
                    // a 10-page book offers "continue from page 5".
                    new AlertDialog.Builder(this)
                        .setTitle("المتابعة من حيث توقفت")
                        .setMessage("آخر مرة وصلت لصفحة " + (saved + 1) + " من " + total + " — شنو بغيتي تدير؟")
                        .setCancelable(false)
                        .setPositiveButton("أكمل من صفحة " + (saved + 1), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { page = saved; renderPage(); }})
                        .setNegativeButton("ابدأ من الأول", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { page = 0; renderPage(); }})
                        .show();
                } else {
                    page = 0; renderPage();   // أول مرة أو موقع غير صالح
                }
            } catch (Throwable e) {
                // If a dialog cannot be shown, reading starts at the first page.
                page = 0; renderPage();   // تعذّر عرض الحوار — ابدأ من الأول
            }
        } catch (Exception e) {
            // The file is no readable PDF: it is closed and deleted, so the next open downloads it
            // again.
            try { if (pfd != null) pfd.close(); } catch (Throwable ignore) {}
            // Cleared so onDestroy does not close the descriptor a second time.
            pfd = null;
            // Deleting an unreadable file forces loadPdf to download it again on the next open.
            f.delete();
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("تعذر فتح ملف PDF: " + e.getMessage());
            Toast.makeText(this, "تعذر فتح الكتاب", Toast.LENGTH_LONG).show();
        }
    }

    private void renderPage() {
        // Called before a renderer exists by setZoom from the zoom buttons; it then does nothing.
        if (renderer == null) return;
        try {
            // Clamps the index into the document so a stale saved or restored index cannot open a
            // missing page.
            if (page < 0) page = 0;
            if (page >= renderer.getPageCount()) page = renderer.getPageCount() - 1;
            PdfRenderer.Page p = renderer.openPage(page);
            // تلاؤم كامل مع عرض الشاشة (بدون تكبير تلقائي) يُضرب بنسبة التكبير؛ بسقف معقول
            int maxW = getResources().getDisplayMetrics().widthPixels - dp(16);
            // Target width is the screen width minus 16 dp, capped at 1080 px; for example 1080 px
            // at density 3 gives 1080 − 48 = 1032.
            maxW = Math.min(maxW, 1080);
            // Zoom scales the width, then it is clamped to 200–2200 px; 1032 at 150 percent gives
            // 1548.
            int w = Math.max(200, Math.min(Math.round(maxW * zoomPct / 100f), 2200));   // سقف 2200 — دقة أعلى عند التكبير
            // Height keeps the page's aspect ratio; a 612×792 page at width 1548 gives a height of
            // about 2003.
            float scale = w / (float) p.getWidth();
            int h = Math.round(p.getHeight() * scale);
            // Pages taller than 4000 px are scaled down to 4000 with the width reduced in
            // proportion; for example 2000×8000 becomes 1000×4000.
            if (h > 4000) { w = Math.max(200, Math.round(w * (4000 / (float) h))); h = 4000; }   // سقف حقيقي لمنع النفاد
            Bitmap bmp;
            try {
                // ARGB_8888 uses 4 bytes per pixel, so a 2200×4000 bitmap needs about 35 MB.
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oom) {          // ذاكرة غير كافية → أصغر بنصف ثم حاول ثانية
                // After an out-of-memory error both sides are halved, each kept at least 200 px,
                // and creation is tried once more.
                w = Math.max(200, w / 2); h = Math.max(200, h / 2);
                try { bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }
                catch (OutOfMemoryError oom2) { p.close(); throw oom2; }   // أُمسكت في catch الخارجي بدل إغلاق التطبيق
            }
            // Filled with white before rendering because the renderer draws onto the bitmap as it
            // is.
            bmp.eraseColor(Color.WHITE);
            p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            p.close();
            // The view is sized to the bitmap exactly, which is what lets the nested scroll views
            // scroll over it.
            pageView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
            // The old bitmap is recycled only after the new one exists, so a failed render leaves
            // the previous page on screen.
            if (currentBmp != null && currentBmp != bmp) {   // حرّر الصفحة السابقة (تركها يُمسك بذاكرة كبيرة)
                try { currentBmp.recycle(); } catch (Throwable ignore) {}
            }
            currentBmp = bmp;
            pageView.setImageBitmap(bmp);
            pageLabel.setText("صفحة " + (page + 1) + " من " + renderer.getPageCount());
            // Navigation state is refreshed on every render, as page may have been clamped above.
            updateNavButtons();
            // احفظ الموقع عند كل تقليب صفحة (صامت — لا إشعار).
            boolean wasDone = isDone();
            // wasDone is read before saving because savePosition sets done true on the last page,
            // which would hide that the book was only just finished.
            savePosition(false);
            // The "finished" toast shows on reaching the last page of a book not already marked
            // done, and only once until the reader leaves that page.
            if (page >= renderer.getPageCount() - 1 && !wasDone && !finishedToastShown) {
                finishedToastShown = true;
                Toast.makeText(this, "أتممت الكتاب ✓", Toast.LENGTH_LONG).show();
            } else if (page < renderer.getPageCount() - 1) {
                // Leaving the last page re-arms the toast, so returning to the last page after
                // savePosition cleared done shows it again.
                finishedToastShown = false;
            }
            // مؤقّت الملاحظات: يُشغَّل مرة واحدة عند أول صفحة معروضة
            armFeedbackTimer();
        } catch (Throwable e) {
            Toast.makeText(this, "تعذر عرض الصفحة: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ===== مؤقّت ملاحظات القارئ =====
    private void armFeedbackTimer() {
        try {
            // Only one countdown per activity, and none once the dialog has been shown.
            if (feedbackTimerArmed || feedbackShownSession) return;            // مؤقّت واحد، ومرة واحدة لكل فتح
            if (rprefs != null && rprefs.getBoolean("feedbackNever", false)) return;   // المستخدم اختار "لا تظهر مرة أخرى"
            // The dialog is offered at most once per day, compared by FeedbackHelper.todayStamp
            // against the last stored day.
            if (rprefs != null && FeedbackHelper.todayStamp().equals(rprefs.getString("feedbackLastDay", ""))) return;   // ظهر اليوم من قبل
            // Starts counting a fresh minute from zero.
            feedbackTimerArmed = true; feedbackAccumMs = 0; scheduleFeedback();
        } catch (Throwable ignore) {}
    }
    private void scheduleFeedback() {
        try {
            if (feedbackHandler == null || feedbackShownSession) return;
            // removeCallbacks below cancels any earlier post, so scheduling twice never leaves two
            // timers pending.
            if (feedbackRunnable == null) feedbackRunnable = new Runnable() { public void run() { showFeedbackDialog(); } };
            feedbackHandler.removeCallbacks(feedbackRunnable);
            // Only foreground time counts; for example after 40 s of reading and a pause, accum is
            // 40000 and resume waits the remaining 20000 ms.
            long remain = 60000L - feedbackAccumMs;   // دقيقة قراءة فعلية
            // When the minute was already used up, the dialog is shown at once instead of posting.
            if (remain <= 0) { showFeedbackDialog(); return; }
            // Marks the start of this stretch so pauseFeedbackTimer can add the elapsed time.
            feedbackSessionStart = System.currentTimeMillis();
            feedbackHandler.postDelayed(feedbackRunnable, remain);
        } catch (Throwable ignore) {}
    }
    private void pauseFeedbackTimer() {
        // حفظ رصيد الدقيقة عند الخروج من الكتاب: نجمّد الوقت المنقضي ونلغي الانتظار
        try {
            if (!feedbackTimerArmed || feedbackShownSession) return;
            // Adds the running stretch to the total and zeroes the start so a second pause does
            // not count it twice.
            if (feedbackSessionStart > 0) { feedbackAccumMs += (System.currentTimeMillis() - feedbackSessionStart); feedbackSessionStart = 0; }
            if (feedbackHandler != null && feedbackRunnable != null) feedbackHandler.removeCallbacks(feedbackRunnable);
        } catch (Throwable ignore) {}
    }
    private void showFeedbackDialog() {
        try {
            // The flag is set before anything else, so no further attempt can show the dialog
            // again, even if building it fails below.
            if (feedbackShownSession) return; feedbackShownSession = true;
            // The day is recorded even when the dialog is closed without sending, which stops it
            // for the rest of the day.
            if (rprefs != null) rprefs.edit().putString("feedbackLastDay", FeedbackHelper.todayStamp()).apply();   // لا يتكرر اليوم حتى لو أُغلق
            // No dialog while the activity is finishing, as it would have no window to attach to.
            if (isFinishing()) return;
            LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            wrap.setPadding(dp(8), dp(4), dp(8), dp(4));
            final EditText input = new EditText(this); input.setHint("اكتب ملاحظتك هنا..."); input.setMinLines(4);
            input.setGravity(Gravity.TOP | Gravity.START); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); wrap.addView(input);
            final CheckBox never = new CheckBox(this); never.setText("لا تظهر مرة أخرى"); never.setTextSize(14);
            wrap.addView(never);
            // Both buttons get null listeners here; the send handler is attached after show() so
            // that a tap on an empty note does not close the dialog.
            final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("اكتب ملاحظة عن التطبيق من فضلك")
                .setView(wrap).setPositiveButton("إرسال", null).setNegativeButton("لاحقا", null)
                .setCancelable(true).create();
            dlg.show();
            // getButton returns the button only after show(), which is why this comes after
            // dlg.show().
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The "never show again" choice is stored only through the send button;
                        // choosing "later" ignores the checkbox.
                        if (never.isChecked() && rprefs != null) rprefs.edit().putBoolean("feedbackNever", true).apply();
                        final String msg = input.getText() == null ? "" : input.getText().toString().trim();
                        // Whitespace-only input is treated as empty and keeps the dialog open.
                        if (msg.isEmpty()) { Toast.makeText(ReaderActivity.this, "اكتب ملاحظتك أولا", Toast.LENGTH_SHORT).show(); return; }
                        // Disabled so a second tap cannot submit the same note while the first is
                        // in progress.
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        // The result callback closes the dialog in both cases; an unsent note is
                        // kept through FeedbackHelper.saveLocal.
                        FeedbackHelper.submitFeedback(ReaderActivity.this, title, msg, new FeedbackHelper.Result() {
                            public void onDone(boolean sent) {
                                if (sent) Toast.makeText(ReaderActivity.this, "شكرا على ملاحظتك ✓", Toast.LENGTH_LONG).show();
                                else { FeedbackHelper.saveLocal(ReaderActivity.this, title, msg);
                                       Toast.makeText(ReaderActivity.this, "تم حفظ ملاحظتك، وسيتم إرسالها لاحقا", Toast.LENGTH_LONG).show(); }
                                try { dlg.dismiss(); } catch (Throwable ig) {}
                            }
                        });
                    } catch (Throwable ignore) { try { dlg.dismiss(); } catch (Throwable ig) {} }
                }
            });
        } catch (Throwable ignore) {}
    }

    // ===== أدوات التنقّل بين الصفحات =====
    private void goToPage(int p) {
        try {
            // Shared by the jump dialog and the swipe handler; ignored until a PDF is open.
            if (renderer == null) return;
            int total = renderer.getPageCount();
            // Clamps into range; for example 499 in a 120-page book becomes 119, shown as page
            // 120.
            if (p < 0) p = 0; if (p >= total) p = total - 1;
            // A request for the current page is dropped, so a swipe at either end causes no
            // re-render or save.
            if (p == page) return;
            page = p; renderPage();
        } catch (Throwable ignore) {}
    }

    private void showJumpDialog() {
        try {
            if (renderer == null) return;
            final int total = renderer.getPageCount();
            final EditText input = new EditText(this);
            // Numeric keyboard; the field starts with the current page number in 1-based form.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint("1 - " + total);
            input.setText(String.valueOf(page + 1));
            input.setGravity(Gravity.CENTER);
            input.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            LinearLayout wrap = new LinearLayout(this);
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            wrap.setPadding(dp(16), dp(8), dp(16), dp(8));
            wrap.addView(input);
            new AlertDialog.Builder(this)
                .setTitle("اذهب إلى صفحة")
                .setMessage("اكتب رقم الصفحة (1 - " + total + ")")
                .setView(wrap)
                .setPositiveButton("اذهب", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            // Non-numeric, empty or too-large text throws and shows the "enter a
                            // valid page number" toast; "0" becomes −1, which goToPage clamps to
                            // the first page.
                            int n = Integer.parseInt(input.getText().toString().trim());
                            goToPage(n - 1);
                        } catch (Throwable ignore) {
                            Toast.makeText(ReaderActivity.this, "اكتب رقم صفحة صحيح", Toast.LENGTH_SHORT).show();
                        }
                    }})
                .setNegativeButton("إلغاء", null)
                .show();
        } catch (Throwable ignore) {}
    }

    // السحب الأفقي لتقليب الصفحات: سحب لليسار = التالية، لليمين = السابقة
    private float swipeDownX = 0, swipeDownY = 0;
    /**
     * True between a down event and its up or cancel while swipes are being watched.
     */
    private boolean swipeTracking = false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Swipes are watched only at 100 percent zoom; at other zooms a horizontal drag stays
            // a plain scroll of the page.
            if (renderer != null && zoomPct == 100) {   // عند التكبير لا نعترض — يبقى السحب تمريراً طبيعياً
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where the finger went down; the decision waits for the up event.
                        swipeDownX = ev.getX(); swipeDownY = ev.getY(); swipeTracking = true; break;
                    case MotionEvent.ACTION_UP:
                        if (swipeTracking) {
                            swipeTracking = false;
                            float dx = ev.getX() - swipeDownX, dy = ev.getY() - swipeDownY;
                            // A swipe needs more than 80 dp of horizontal travel and at least
                            // twice as much as vertical; for example at density 2, dx = −200 and
                            // dy = 50 passes since 200 > 160 and 200 > 100.
                            if (Math.abs(dx) > dp(80) && Math.abs(dx) > Math.abs(dy) * 2f) {
                                // Negative dx is a move to the left, which means the next page.
                                if (dx < 0) goToPage(page + 1); else goToPage(page - 1);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        swipeTracking = false; break;
                }
            }
        } catch (Throwable ignore) {}
        // Every event is still passed on, so buttons and scrolling keep working whether or not a
        // swipe was detected.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Created in onCreate; updateNavButtons and the listeners rely on them being non-null
     * afterwards.
     */
    private Button prevBtn, nextBtn;

    // تلوين أزرار التنقّل: الأخير/الأول يصير باهتاً
    private void updateNavButtons() {
        if (renderer == null) return;
        // First and last pages disable and dim the matching button to 45 percent opacity.
        prevBtn.setEnabled(page > 0);
        prevBtn.setAlpha(page > 0 ? 1.0f : 0.45f);
        nextBtn.setEnabled(page < renderer.getPageCount() - 1);
        nextBtn.setAlpha(page < renderer.getPageCount() - 1 ? 1.0f : 0.45f);
    }

    @Override
    protected void onResume() {
        // The countdown is resumed only when it was armed and the dialog has not yet been shown.
        super.onResume();
        // استأنف العد (الوقت المنقضي محفوظ في feedbackAccumMs)
        try { if (feedbackTimerArmed && !feedbackShownSession) scheduleFeedback(); } catch (Throwable ignore) {}
    }

    @Override
    protected void onPause() {
        // خروج من الكتاب: جمّد مؤقّت الدقيقة (يُكمَل عند العودة) + احفظ الموقع
        pauseFeedbackTimer();
        // Saving happens before the forced sync below so the synced data includes the current
        // page.
        savePosition(false);
        // رفع فوري مفروض عند الخروج
        SyncHelper.syncPutForced(this);
        // The superclass call comes last, after the timer is frozen and the position stored.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending feedback post so the dialog cannot appear after the activity is
        // gone.
        try { if (feedbackHandler != null && feedbackRunnable != null) feedbackHandler.removeCallbacks(feedbackRunnable); } catch (Throwable ignore) {}
        // آخر فرصة لحفظ الصفحة الحالية
        savePosition(false);
        // The position is saved above before this close, because savePosition returns early once
        // the renderer is null.
        try { if (renderer != null) renderer.close(); } catch (Throwable ignore) {}
        renderer = null;
        // Closed after the renderer that reads from it.
        try { if (pfd != null) pfd.close(); } catch (Throwable ignore) {}
        // Frees the last page bitmap and clears the reference so it is not used again.
        if (currentBmp != null) { try { currentBmp.recycle(); } catch (Throwable ignore) {} currentBmp = null; }
        super.onDestroy();
    }
}
