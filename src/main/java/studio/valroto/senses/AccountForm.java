/*
 * A modal dialog builds a sign-in or account-creation form entirely in code, checks the fields
 * locally and passes valid values to a Submit callback. The constructor assembles views through
 * the small helpers (add, input, label, button, icon) and then calls mode, which sets every
 * mode-dependent text and whether the nickname is shown. On submit, send validates the fields,
 * locks the form with setBusy(true) and invokes the callback. The form stays locked until the
 * receiver calls showFailure or dismisses the dialog. The busy, creating and revealed fields are
 * the state shared between these methods.
 */
package studio.valroto.senses;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Compact native account form with inline validation and busy state. */
final class AccountForm extends Dialog {
    /**
     * The callback receives the form itself so it can later call showFailure or dismiss it; by the
     * time run is called the form is already busy.
     */
    interface Submit {
        void run(AccountForm form, boolean creating, String email, String password, String nickname);
    }

    /**
     * Shown when validNickname rejects the input, and it describes the same rule that method
     * checks.
     */
    static final String NICKNAME_HINT =
            "От 3 до 24 символов: русские или английские буквы, цифры, дефис и подчёркивание.";
    private final LessonActivity host;
    private final Submit onSubmit;
    private final LinearLayout form;
    private final TextView title;
    private final ImageButton close;
    private final TextView status;
    private final EditText email;
    private final EditText password;
    private final ImageButton eye;
    private final EditText nickname;
    private final View nicknameLabel;
    private final Button submit;
    private final Button alternate;
    private final TextView prompt;
    /**
     * True from a successful send until showFailure; send ignores repeated calls while it is set.
     */
    private boolean busy;
    /**
     * Current mode, flipped by the alternate button through mode.
     */
    private boolean creating;
    /**
     * Whether the password is displayed as plain text; reset to false on every mode switch.
     */
    private boolean revealed;

    AccountForm(LessonActivity host, boolean creating, Submit onSubmit) {
        super(host);
        this.host = host;
        this.onSubmit = onSubmit;
        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scroll = new ScrollView(host);
        scroll.setVerticalScrollBarEnabled(false);
        form = new LinearLayout(host);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), dp(16), dp(22), dp(12));
        // Letting the container take focus lets the final form.requestFocus land here instead of
        // on the first field, so the keyboard stays hidden at first.
        form.setFocusableInTouchMode(true);
        scroll.addView(form);
        setContentView(scroll);

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        add(header, 0);
        ImageView mark = new ImageView(host);
        mark.setImageResource(R.drawable.fox_mark);
        mark.setBackground(shape(host.colors.warm, 12));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(mark, dp(38), dp(38));
        TextView brand = label("RimaFox", 16, true);
        brand.setPadding(dp(8), 0, 0, 0);
        // Zero width with weight 1 makes the brand text fill the row, which pushes the close
        // button to the end.
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        close = icon(R.drawable.ic_word_close, "Закрыть");
        close.setOnClickListener(v -> dismiss());
        header.addView(close, dp(44), dp(44));

        title = label("", 26, true);
        add(title, 12);

        // input has already added the field's label to the form, so adding the field now places it
        // directly under its label.
        nickname = input("Никнейм", InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 24);
        // The label is fetched from the tag so that mode can hide it together with the field.
        nicknameLabel = (View) nickname.getTag();
        nickname.setHint("Например, FoxLearner");
        nickname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        add(nickname, 5);

        email = input("Электронная почта",
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                254);
        email.setHint("name@example.com");
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        add(email, 5);
        password = input("Пароль",
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                256);
        // Reserve room for the trailing visibility toggle.
        password.setPadding(dp(13), 0, dp(48), 0);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The FrameLayout lets the eye button overlay the right end of the field, over the padding
        // reserved above.
        FrameLayout passwordRow = new FrameLayout(host);
        add(passwordRow, 5);
        passwordRow.addView(password, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        eye = icon(R.drawable.ic_account_eye, "Показать пароль");
        eye.setOnClickListener(v -> setRevealed(!revealed));
        passwordRow.addView(eye, new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END));

        // Both ids were generated in input, so forward focus can point from email to password.
        email.setNextFocusForwardId(password.getId());
        if (Build.VERSION.SDK_INT >= 26) email.setAutofillHints("emailAddress");

        status = label("", 13, false);
        status.setTextColor(host.colors.danger);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(status, 8);
        // Hidden until showFailure; the polite live region makes screen readers announce new error
        // text.
        status.setVisibility(View.GONE);

        submit = button();
        submit.setId(android.R.id.button1);
        submit.setTextColor(host.colors.onPrimary);
        submit.setBackground(ripple(host.colors.primary, 14));
        submit.setOnClickListener(v -> send());
        add(submit, 16);

        // Because && binds tighter than ||, this submits on the IME Done action or on an Enter
        // key-down; an Enter key-up returns false and is not consumed.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                send();
                return true;
            }
            return false;
        });

        LinearLayout promptRow = new LinearLayout(host);
        promptRow.setGravity(Gravity.CENTER);
        add(promptRow, 6);
        prompt = label("", 13, false);
        prompt.setTextColor(host.colors.muted);
        promptRow.addView(prompt);
        alternate = button();
        alternate.setTextSize(13);
        alternate.setTextColor(host.colors.accent);
        alternate.setPadding(dp(6), 0, dp(6), 0);
        alternate.setMinWidth(0);
        alternate.setMinimumWidth(0);
        alternate.setBackground(ripple(Color.TRANSPARENT, 10));
        alternate.setOnClickListener(v -> mode(!creating));
        promptRow.addView(alternate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // mode runs only after every view it touches exists: title, nickname, submit, prompt,
        // alternate, password, eye and status.
        mode(creating);
        form.requestFocus();

        Window window = getWindow();
        window.setBackgroundDrawable(shape(host.colors.canvas, 23));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Dialog width is min(410dp, screen width minus 32dp); with density 2 on a 720px screen
        // that is min(820, 656) = 656px, and the height wraps its content.
        int maximumWidth = host.getResources().getDisplayMetrics().widthPixels - dp(32);
        window.setLayout(Math.min(dp(410), maximumWidth), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Rounds dp to pixels; for example 22dp at density 2.75 is 60.5, which rounds to 61px.
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private RippleDrawable ripple(int color, int radius) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x26888888), shape(color, radius), null);
    }

    private void add(View child, int topDp) {
        // Every form child fills the width, wraps its height and gets its own top margin in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        form.addView(child, params);
    }

    private TextView label(String text, int size, boolean bold) {
        TextView value = new TextView(host);
        value.setTypeface(bold ? host.semibold : host.regular);
        value.setTextColor(host.colors.ink);
        value.setTextSize(size);
        value.setText(text);
        // Dropping font padding keeps vertical spacing controlled only by the margins passed to
        // add.
        value.setIncludeFontPadding(false);
        return value;
    }

    private EditText input(String hint, int inputType, int maximumLength) {
        EditText value = new EditText(host);
        value.setId(View.generateViewId());
        value.setSingleLine(true);
        // The text class is always ORed in, so callers pass only a variation or flag; the nickname
        // passes just the no-suggestions flag.
        value.setInputType(inputType | InputType.TYPE_CLASS_TEXT);
        value.setTextSize(16);
        value.setTypeface(host.regular);
        // Caps typed and pasted text at the given length: 24 for the nickname, 254 for email and
        // 256 for the password.
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximumLength)});
        value.setTextColor(host.colors.ink);
        value.setHintTextColor(host.colors.muted);
        GradientDrawable normal = shape(host.colors.surface, 12);
        normal.setStroke(dp(1), host.colors.edge);
        GradientDrawable focused = shape(host.colors.canvas, 12);
        focused.setStroke(dp(2), host.colors.accent);
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the focused state goes first
        // and the empty catch-all state goes last.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[0], normal);
        value.setBackground(states);
        value.setPadding(dp(13), 0, dp(13), 0);
        value.setMinHeight(dp(48));
        // The label is linked to its field and kept in the field's tag.
        TextView fieldLabel = label(hint, 13, true);
        fieldLabel.setLabelFor(value.getId());
        add(fieldLabel, 14);
        value.setTag(fieldLabel);
        return value;
    }

    private Button button() {
        // The borderless style leaves the background to whatever the caller sets, either a filled
        // ripple or a transparent one.
        Button value = new Button(host, null, android.R.attr.borderlessButtonStyle);
        value.setTypeface(host.semibold);
        value.setAllCaps(false);
        value.setTextSize(16);
        value.setMinHeight(dp(48));
        value.setPadding(dp(12), dp(7), dp(12), dp(7));
        return value;
    }

    private ImageButton icon(int resource, String description) {
        ImageButton value = new ImageButton(host);
        value.setImageResource(resource);
        value.setContentDescription(description);
        value.setScaleType(ImageView.ScaleType.CENTER);
        value.setPadding(0, 0, 0, 0);
        value.setBackground(ripple(Color.TRANSPARENT, 22));
        return value;
    }

    /**
     * Switching modes clears only the password and the error text; the email and nickname values
     * are kept.
     */
    private void mode(boolean creating) {
        this.creating = creating;
        title.setText(creating ? "Создать аккаунт" : "Вход в аккаунт");
        nickname.setVisibility(creating ? View.VISIBLE : View.GONE);
        nicknameLabel.setVisibility(nickname.getVisibility());
        // The window title mirrors the visible heading.
        setTitle(title.getText());
        submit.setText(creating ? "Создать аккаунт" : "Войти");
        prompt.setText(creating ? "Уже есть аккаунт?" : "Нет аккаунта?");
        alternate.setText(creating ? "Войти" : "Создать аккаунт");
        password.setText("");
        password.setHint(creating ? "Минимум 8 символов" : "Введите пароль");
        setRevealed(false);
        if (Build.VERSION.SDK_INT >= 26) {
            password.setAutofillHints(creating
                    ? "newPassword"
                    : "password");
        }
        status.setVisibility(View.GONE);
    }

    private void setRevealed(boolean value) {
        revealed = value;
        // getSelectionEnd gives -1 when there is no cursor; otherwise the cursor is put back after
        // the transformation changes, clamped to the current text length.
        int selection = password.getSelectionEnd();
        password.setTransformationMethod(
                value ? null : PasswordTransformationMethod.getInstance());
        if (selection >= 0) password.setSelection(Math.min(selection, password.length()));
        eye.setImageResource(value
                ? R.drawable.ic_account_eye_off : R.drawable.ic_account_eye);
        eye.setContentDescription(value ? "Скрыть пароль" : "Показать пароль");
    }

    private void setBusy(boolean value) {
        busy = value;
        // While busy, the back button and outside taps cannot close the dialog, and every control
        // is disabled, including the nickname field even when hidden.
        setCancelable(!value);
        for (View child : new View[]{submit, alternate, close, email, password, nickname, eye}) {
            child.setEnabled(!value);
        }
        submit.setAlpha(value ? .7f : 1f);
        // The label shows progress text for the current mode and goes back to the idle text when
        // unlocked.
        submit.setText(value
                ? (creating ? "Создаём аккаунт…" : "Входим…")
                : (creating ? "Создать аккаунт" : "Войти"));
    }

    /**
     * Called by send for local validation errors and by the Submit receiver for remote ones; it
     * unlocks the form but does not dismiss it.
     */
    void showFailure(String message) {
        setBusy(false);
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private void send() {
        // Prevents a second submission, for example from Enter and a click arriving together.
        if (busy) return;
        String address = email.getText().toString().trim();
        // The password is not trimmed, so surrounding spaces count toward its length.
        String secret = password.getText().toString();
        String user = nickname.getText().toString().trim();
        // Checks run in order (nickname, only when creating, then email, then password), and focus
        // moves to the first failing field.
        if (creating && !validNickname(user)) {
            nickname.requestFocus();
            showFailure(NICKNAME_HINT);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.requestFocus();
            showFailure("Введите адрес электронной почты.");
            return;
        }
        // Signing in needs any non-empty password, while creating needs at least 8 characters, so
        // "abc" passes for sign-in but fails for creation.
        if (secret.isEmpty() || creating && secret.length() < 8) {
            password.requestFocus();
            showFailure(creating
                    ? "Пароль должен содержать минимум 8 символов."
                    : "Введите пароль.");
            return;
        }
        // Any earlier error is hidden before the form locks and hands off.
        status.setVisibility(View.GONE);
        setBusy(true);
        // The form stays busy after this returns, until the receiver calls showFailure or
        // dismisses the dialog.
        onSubmit.run(this, creating, address, secret, user);
    }

    static boolean validNickname(String value) {
        // matches must cover the whole string, 3 to 24 characters. Ё and ё are listed separately
        // because they fall outside the Unicode range А–я. For example "ab" fails and "Лис_42"
        // passes.
        return value.matches("[A-Za-zА-Яа-яЁё0-9_-]{3,24}");
    }
}
