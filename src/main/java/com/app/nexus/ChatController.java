/*
 * Builds a chat-style screen in code on top of an activity's content root, and keeps one static
 * instance so the activity's result callback can reach it. The "+" button opens a document picker.
 * Its result comes back through onActivityResult into handlePicked, which turns each returned URI
 * into an Attachment in the shared pending list and redraws the chips. Typing and removing a chip
 * both rerun refreshSend, which enables sending only when there is trimmed text or a pending file.
 * send takes a copy of pending, clears it and echoes a user bubble; onSend then either replies
 * with guidance or sets busy and starts a BillAnalyzer with the copied files. Every message or
 * view appended to the messages column is followed by a posted scroll to the bottom.
 */
package com.app.nexus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bill-verification chat: messages, "+" file attachments, and a send button that enables once
 * any message text or file is in place. Sent bills are handed to {@link BillAnalyzer}.
 */
public final class ChatController {

  /** Single file-picker request code — pass the same code to {@link #onActivityResult}. */
  static final int REQ_PICK = 4242;

  /** One picked file: resolved display name, MIME type, size, and a content URI. */
  public static final class Attachment {
    /**
     * Stays "bill" when the provider reports no display name or the query fails.
     */
    public String name;
    public String mime;
    /**
     * Stays 0 when the provider has no SIZE column or the query throws.
     */
    public long size;
    /**
     * handlePicked asks for persistable read permission on this URI and ignores any failure, so
     * the grant may not have been made.
     */
    public android.net.Uri uri;
  }

  /** Text scale applied to every element in the chat area. */
  static final float CHAT_SCALE = 1.12f;

  final Activity act;
  final float density;
  /**
   * Resolved once in the constructor and used for the enabled send button and for file lines in
   * user bubbles.
   */
  int gold;

  ScrollView scroll;
  LinearLayout messages, chipBox;
  EditText input;
  TextView plusBtn, sendBtn;
  /**
   * Files picked but not yet sent, shared by the chips, canSend and send. Duplicates are allowed:
   * picking the same file twice adds two entries.
   */
  final List<Attachment> pending = new ArrayList<>();
  /**
   * Set in onSend just before a BillAnalyzer starts; while it is true, a send that has files gets
   * only a wait message.
   */
  boolean busy;

  /**
   * Static so the static onActivityResult can reach the controller; each attach replaces it, so
   * results go only to the latest controller.
   */
  private static ChatController instance;

  private ChatController(Activity a) {
    act = a;
    density = a.getResources().getDisplayMetrics().density;
    // getIdentifier returns 0 when the app has no color by that name, and the hex fallback is used
    // instead.
    int g = act.getResources().getIdentifier("tribe_gold", "color", act.getPackageName());
    gold = g != 0 ? act.getResources().getColor(g) : Color.parseColor("#B6936D");
    // Runs before build, which calls Fonts.apply.
    Fonts.init(a);
  }

  /** Creates the controller and builds the chat UI into the activity. */
  public static void attach(Activity a) {
    // Calling attach again adds a second chat root to the content frame over the first.
    instance = new ChatController(a);
    instance.build();
  }

  /** Handles the file-picker result. Call from the activity's onActivityResult. */
  public static void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
    // Picker results that arrive before attach are dropped.
    if (instance == null) return;
    // A cancelled pick, another request code or null data does nothing, so pending stays
    // unchanged.
    if (requestCode == REQ_PICK && resultCode == Activity.RESULT_OK && data != null)
      instance.handlePicked(data);
  }

  int dp(float v) {
    // Rounds to the nearest pixel: at density 2.75, dp(36) = (int)(99 + 0.5) = 99 and dp(1) =
    // (int)3.25 = 3.
    return (int) (v * density + 0.5f);
  }

  GradientDrawable shape(int color, int strokeColor, float radiusDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(radiusDp));
    // A strokeColor of 0 means no border, so a fully transparent stroke cannot be asked for.
    if (strokeColor != 0) d.setStroke(dp(1), strokeColor);
    return d;
  }

  /** Builds the chat views in code and adds them to the activity's content root. */
  void build() {
    ViewGroup content = act.findViewById(android.R.id.content);
    Fonts.apply(content, 1f); // base reading size across the existing screen

    LinearLayout root = new LinearLayout(act);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);
    // Added as the last child of the content frame, so the chat root draws over the existing
    // layout.
    content.addView(
        root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    scroll = new ScrollView(act);
    // Stretches the messages column to the full viewport even when it holds only a few messages.
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    messages = new LinearLayout(act);
    messages.setOrientation(LinearLayout.VERTICAL);
    messages.setPadding(dp(16), dp(16), dp(16), dp(8));
    scroll.addView(messages, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // Height 0 with weight 1 gives the scroll area all the height left after the composer, which
    // keeps the composer at the bottom.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

  // Wrapper adds inset around the composer card; cardBg pads inner content;
  // row is bottom-aligned so the "+" stays put as the input grows upward.
    LinearLayout wrapper = new LinearLayout(act);
    wrapper.setOrientation(LinearLayout.VERTICAL);
    wrapper.setPadding(dp(12), dp(6), dp(12), dp(12)); // inset around the composer card
    root.addView(wrapper, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // Composer card — file chips + text field live here, inside a rounded container.
    LinearLayout cardBg = new LinearLayout(act);
    cardBg.setOrientation(LinearLayout.VERTICAL);
    cardBg.setBackground(shape(Color.parseColor("#1C1C1E"), Color.parseColor("#3B3B3B"), 26f));
    cardBg.setPadding(dp(8), dp(6), dp(8), dp(6));
    wrapper.addView(cardBg, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // Attached-file chips
    chipBox = new LinearLayout(act);
    chipBox.setOrientation(LinearLayout.VERTICAL);
    chipBox.setPadding(dp(4), dp(2), dp(4), dp(2));
    // Stays hidden until renderChips finds pending files, so an empty box takes no space.
    chipBox.setVisibility(View.GONE);
    cardBg.addView(chipBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.BOTTOM); // "+" and send stay put when input grows upward
    cardBg.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    plusBtn = circleButton("+", 26f);
    plusBtn.setTextColor(Color.WHITE);
    plusBtn.setBackground(shape(Color.parseColor("#2C2C2E"), 0, 18f));
    plusBtn.setContentDescription("Attach bill");
    plusBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            pickFiles();
          }
        });
    row.addView(plusBtn, new LinearLayout.LayoutParams(dp(36), dp(36)));

    input = new EditText(act);
    input.setHint("Uploads bills to verify claims");
    input.setHintTextColor(Color.parseColor("#8E8E93"));
    input.setTextColor(Color.WHITE);
    input.setTextSize(16f);
    input.setBackground(null);
    // Multiline text with sentence auto-capitalization.
    input.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    input.setMaxLines(5); // grows upward to 5 lines, then scrolls internally
    input.setMinHeight(dp(36)); // one line tall to match the "+" and send circles
    input.setPadding(dp(10), dp(6), dp(10), dp(6));
    input.setGravity(Gravity.CENTER_VERTICAL);
    input.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

          @Override
          public void onTextChanged(CharSequence s, int a, int b, int c) {}

          @Override
          public void afterTextChanged(Editable s) {
            // Runs on every edit, including the setText("") in send.
            refreshSend();
          }
        });
    // Width 0 with weight 1 lets the input take whatever row width the two 36dp circles leave.
    row.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

    sendBtn = circleButton("\u2191", 20f);
    sendBtn.setTypeface(Typeface.DEFAULT_BOLD);
    sendBtn.setContentDescription("Send");
    sendBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            send();
          }
        });
    row.addView(sendBtn, new LinearLayout.LayoutParams(dp(36), dp(36)));

    // Runs after every child exists; views added later (chips, bubbles, assistant text) call
    // Fonts.apply themselves.
    Fonts.apply(root, CHAT_SCALE); // scale every chat element
    // The input is empty and no files are pending, so the send button starts disabled and grey.
    refreshSend();
  }

  TextView circleButton(String label, float sp) {
    TextView tv = new TextView(act);
    tv.setText(label);
    tv.setTextSize(sp);
    tv.setGravity(Gravity.CENTER);
    tv.setIncludeFontPadding(false);
    return tv;
  }

  boolean canSend() {
    // Whitespace-only text counts as empty: "  " trims to length 0, so without files sending stays
    // off.
    return input.getText().toString().trim().length() > 0 || !pending.isEmpty();
  }

  void refreshSend() {
    boolean on = canSend();
    sendBtn.setEnabled(on);
    sendBtn.setBackground(shape(on ? gold : Color.parseColor("#2C2C2E"), 0, 18f));
    sendBtn.setTextColor(on ? Color.BLACK : Color.parseColor("#6B6B70"));
  }

  /** File picker: pdf + images, multi-select where supported. */
  void pickFiles() {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    // The wildcard type together with EXTRA_MIME_TYPES limits the picker to PDFs and images,
    // because one setType value cannot name both.
    i.setType("*/*");
    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/pdf", "image/*"});
    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    try {
      act.startActivityForResult(i, REQ_PICK);
    } catch (Exception e) {
      // If no activity can handle the picker intent, the intro is hidden and the failure is
      // reported as an assistant message.
      hideIntro();
      addAssistantText("I couldn\u2019t open a file picker on this device.");
    }
  }

  void handlePicked(Intent data) {
    List<android.net.Uri> uris = new ArrayList<>();
    // A multi-select result arrives as ClipData and a single pick may arrive only in getData, so
    // ClipData is checked first.
    if (data.getClipData() != null) {
      for (int i = 0; i < data.getClipData().getItemCount(); i++)
        uris.add(data.getClipData().getItemAt(i).getUri());
    } else if (data.getData() != null) uris.add(data.getData());
    for (android.net.Uri u : uris) {
      // If the grant throws, the exception is swallowed and the file is still added to pending.
      try {
        act.getContentResolver()
            .takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (Exception ignored) {
      }
      pending.add(describe(u));
    }
    renderChips();
    refreshSend();
  }

  Attachment describe(android.net.Uri u) {
    Attachment a = new Attachment();
    a.uri = u;
    ContentResolver cr = act.getContentResolver();
    // getType can return null, and mime then stays null.
    a.mime = cr.getType(u);
    a.name = "bill";
    Cursor c = null;
    try {
      // A null projection asks for all columns; only the first row is read.
      c = cr.query(u, null, null, null, null);
      if (c != null && c.moveToFirst()) {
        int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int si = c.getColumnIndex(OpenableColumns.SIZE);
        if (ni >= 0) a.name = c.getString(ni);
        if (si >= 0) a.size = c.getLong(si);
      }
    } catch (Exception ignored) {
    } finally {
      // Closing in finally releases the cursor even when a getter throws.
      if (c != null) c.close();
    }
    return a;
  }

  /** Renders the pending-attachment chips (filename + remove) above the composer row. */
  void renderChips() {
    // Rebuilds every chip from pending on each call, so the chips always follow list order.
    chipBox.removeAllViews();
    chipBox.setVisibility(pending.isEmpty() ? View.GONE : View.VISIBLE);
    for (int i = 0; i < pending.size(); i++) {
      final Attachment a = pending.get(i);
      LinearLayout chip = new LinearLayout(act);
      chip.setOrientation(LinearLayout.HORIZONTAL);
      chip.setGravity(Gravity.CENTER_VERTICAL);
      chip.setBackground(shape(Color.parseColor("#2C2C2E"), 0, 12f));
      chip.setPadding(dp(10), dp(6), dp(6), dp(6));
      TextView ic = new TextView(act);
      ic.setText("\uD83D\uDCC4");
      ic.setTextSize(16f);
      chip.addView(ic);
      TextView nm = new TextView(act);
      nm.setText(a.name);
      nm.setTextColor(Color.WHITE);
      nm.setTextSize(13f);
      nm.setSingleLine(true);
      nm.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
      nm.setPadding(dp(8), 0, dp(8), 0);
      chip.addView(nm, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
      TextView x = new TextView(act);
      x.setText("\u2715");
      x.setTextColor(Color.parseColor("#8E8E93"));
      x.setTextSize(14f);
      x.setGravity(Gravity.CENTER);
      x.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Attachment does not override equals, so this removes this exact entry; with two
              // picks of the same file, one chip stays.
              pending.remove(a);
              renderChips();
              refreshSend();
            }
          });
      chip.addView(x, new LinearLayout.LayoutParams(dp(28), dp(28)));
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      lp.bottomMargin = dp(4);
      chipBox.addView(chip, lp);
    }
    // Scaling has to be reapplied here because the chip views are new on every render.
    Fonts.apply(chipBox, CHAT_SCALE);
  }

  void send() {
    // With empty text and no files, nothing is posted.
    if (!canSend()) return;
    String text = input.getText().toString().trim();
    // The copy is taken before pending.clear(), so the list handed on keeps the files and is not
    // changed by later picks.
    ArrayList<Attachment> files = new ArrayList<>(pending);
    pending.clear();
    // Clearing the text fires afterTextChanged; the explicit refreshSend below also covers pending
    // now being empty.
    input.setText("");
    renderChips();
    refreshSend();
    hideIntro();
    // A message with files but no text shows only the file lines.
    addUserBubble(text, files);
    onSend(text, files);
  }

  /** Routes a sent message: a bill goes through {@link BillAnalyzer}; anything else gets guidance. */
  void onSend(String text, List<Attachment> files) {
    // Text-only messages never reach BillAnalyzer and get this fixed reply instead.
    if (files.isEmpty()) {
      addAssistantText(
          "Attach a bill (PDF or photo) with the + button and I\u2019ll verify its CGHS claims.");
      return;
    }
    // Files sent while busy have already been cleared from pending, so they have to be picked
    // again.
    if (busy) {
      addAssistantText(
          "I\u2019m still checking the previous bill \u2014 please send this one in a moment.");
      return;
    }
    busy = true;
    new BillAnalyzer(this, files).start();
  }

  /** Adds any view to the chat stream at full width, scaled like the rest of the chat. */
  void addAssistantView(View v) {
    Fonts.apply(v, CHAT_SCALE);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lp.bottomMargin = dp(12);
    messages.addView(v, lp);
    scrollDown();
  }

  void hideIntro() {
    // Looked up by name, so this does nothing when the app has no such id or the view is missing
    // from the layout.
    int id = act.getResources().getIdentifier("slideIntro", "id", act.getPackageName());
    View intro = id != 0 ? act.findViewById(id) : null;
    if (intro != null) intro.setVisibility(View.GONE);
  }

  void addUserBubble(String text, List<Attachment> files) {
    LinearLayout b = new LinearLayout(act);
    b.setOrientation(LinearLayout.VERTICAL);
    b.setBackground(shape(Color.parseColor("#2C2C2E"), 0, 18f));
    b.setPadding(dp(14), dp(10), dp(14), dp(10));
    for (Attachment a : files) {
      TextView fl = new TextView(act);
      fl.setText("\uD83D\uDCC4 " + a.name);
      fl.setTextColor(gold);
      fl.setTextSize(13f);
      fl.setSingleLine(true);
      fl.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
      b.addView(fl);
    }
    if (text.length() > 0) {
      TextView msg = new TextView(act);
      msg.setText(text);
      msg.setTextColor(Color.WHITE);
      msg.setTextSize(15f);
      b.addView(msg);
    }
    Fonts.apply(b, CHAT_SCALE);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    // Right-aligned, with a 48dp left margin so long user text wraps before it reaches the left
    // edge; assistant text uses a 32dp right margin instead.
    lp.gravity = Gravity.RIGHT;
    lp.leftMargin = dp(48);
    lp.bottomMargin = dp(12);
    messages.addView(b, lp);
    scrollDown();
  }

  TextView addAssistantText(String text) {
    TextView t = new TextView(act);
    t.setText(text);
    t.setTextColor(Color.WHITE);
    t.setTextSize(15f);
    t.setLineSpacing(0, 1.15f);
    Fonts.apply(t, CHAT_SCALE);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    lp.rightMargin = dp(32);
    lp.bottomMargin = dp(12);
    messages.addView(t, lp);
    scrollDown();
    return t;
  }

  void scrollDown() {
    // Posted so the scroll runs after the new child has been laid out; scrolling at once could
    // stop short of it.
    scroll.post(
        new Runnable() {
          @Override
          public void run() {
            scroll.fullScroll(ScrollView.FOCUS_DOWN);
          }
        });
  }
}
