/*
 * Builds the lesson and repetition settings screen and runs account sign-in, sign-out, identity
 * refresh and account edits through `PracticeApi.async`. Unsaved settings live in local arrays and
 * views. `redrawForTheme` is swapped for a closure that packs them into a `Bundle`, so a redraw
 * can rebuild the screen without losing the draft. Account requests share two guards:
 * `accountBusy` blocks overlapping requests, and `authRevision` is bumped when a logout or edit
 * starts so that a late `auth/me` reply is dropped. Every callback checks
 * `isFinishing`/`isDestroyed` before touching views, and any change of signed-in state restarts
 * the activity through `reopenProfile`.
 */
package studio.valroto.senses;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import org.json.JSONObject;

public class LessonActivity extends Activity {
    Typeface regular;
    Typeface semibold;
    FoxPalette colors;

    private SharedPreferences prefs;
    private FoxAccount account;
    /**
     * Incremented by `logout` and account edits; `refreshAccount` remembers the value it started
     * with and discards its reply if the value has changed since.
     */
    private int authRevision;
    /**
     * True while a login, register, logout or edit request is in flight. Each entry point returns
     * early while it is set, and each callback clears it before the finishing check, so it cannot
     * stay stuck after the activity closes.
     */
    private boolean accountBusy;
    private LessonPlan dailyWork;
    private LessonUndoHistory lessonUndo;
    private LinearLayout body;
    /**
     * `paid` mirrors the plan reported by `auth/me`; when it flips, `practiceId` is emptied and
     * `reveal` cleared. `refreshAccount` compares `screen` with "profile" to decide on a redraw.
     */
    private String screen = "home", practiceId = ""; private boolean reveal, paid;
    final AdaptiveLanguage language = new AdaptiveLanguage(this);
    /**
     * Starts as a plain redraw; the settings screen replaces it with a closure that keeps the
     * unsaved draft.
     */
    private Runnable redrawForTheme = this::draw;

    /**
     * A non-null `saved` is a draft produced by `redrawForTheme`, and its values take precedence
     * over stored preferences; with null, every control starts from prefs.
     */
    private void repetitionSettings(Bundle saved) {
        heading("Повторения");
        LinearLayout panel = settingsPanel();
        ReviewModeFields reviewMode = new ReviewModeFields(panel, false, saved);
        // One-element array so the picker and save lambdas can change it; holds minutes since
        // midnight, with a default of 240 meaning 04:00.
        int[] minute = {prefs.getInt("resetMinute", 240)};
        if (saved != null) minute[0] = saved.getInt("minute");
        Button reset = new Button(this);
        reset.setText(clockLabel(minute[0]));
        space(panel, 8);
        line(panel);
        space(panel, 9);
        reviewSettingRow(panel, "Начало учебного дня", "По местному времени устройства.", reset);
        // The picker opens at `minute/60` and `minute%60` in 24-hour mode and stores
        // `hour*60+value`, e.g. 07:30 gives 450.
        reset.setOnClickListener(v -> new TimePickerDialog(this, (picker, hour, value) ->
                reset.setText(clockLabel(minute[0] = hour * 60 + value)),
                minute[0] / 60, minute[0] % 60, true).show());
        LinearLayout contents = settingsPanel();
        text(contents, "Карточки урока", 18, colors.ink, true);
        Switch sentenceSetting = new Switch(this);
        sentenceSetting.setText("Создавать предложения в уроке");
        sentenceSetting.setTextColor(colors.ink);
        sentenceSetting.setTypeface(semibold);
        sentenceSetting.setTextSize(15);
        sentenceSetting.setMinHeight(dp(52));
        sentenceSetting.setSwitchPadding(dp(8));
        contents.addView(sentenceSetting, -1, -2);
        line(contents);
        // Draft first, then prefs; both default to true, so a first run has sentences enabled.
        sentenceSetting.setChecked(saved == null
                ? prefs.getBoolean("lessonSentences", true)
                : saved.getBoolean("lessonSentences", true));
        String pictureMode = saved == null ? prefs.getString("lessonPicture", "ask")
                : saved.getString("lessonPicture", "ask");
        StudyTools.PictureMode[] pictureModes = StudyTools.PictureMode.values();
        TextView pictureLabel = text(contents, "Картинка для новых слов", 15, colors.ink, true);
        Spinner pictureSetting = new Spinner(this, Spinner.MODE_DROPDOWN);
        pictureSetting.setId(View.generateViewId());
        pictureLabel.setLabelFor(pictureSetting.getId());
        pictureSetting.setMinimumHeight(dp(48));
        ArrayAdapter<StudyTools.PictureMode> pictureAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, pictureModes) {
            // Returning false makes the dropdown ask `isEnabled` for each row instead of treating
            // all rows as selectable.
            @Override 
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return pictureModes[position].available(paidAccount(),
                        sentenceSetting.isChecked());
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // The collapsed spinner shows only the plain title; the availability hint appears
                // only in dropdown rows.
                TextView label = (TextView) super.getView(position, view, parent);
                label.setText(pictureModes[position].title);
                label.setTextColor(colors.ink);
                label.setTypeface(regular);
                return label;
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                // A disabled row gets a reason suffix: a paid account can only be blocked by
                // sentences being off, anyone else needs a subscription.
                TextView line = (TextView) super.getDropDownView(position, view, parent);
                boolean enabled = isEnabled(position);
                line.setText(language.display(pictureModes[position].title + (enabled ? ""
                        : " · " + (paidAccount() ? "включите предложения" : "доступно с подпиской"))));
                line.setTextColor(enabled ? colors.ink : colors.muted);
                line.setTypeface(regular);
                line.setBackgroundColor(colors.surface);
                return line;
            }
        };
        pictureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pictureSetting.setAdapter(pictureAdapter);
        // `read` resolves the stored name against the current plan and switch; its ordinal is used
        // as the spinner position, which holds because the adapter is built from `values()` in the
        // same order.
        pictureSetting.setSelection(StudyTools.PictureMode.read(pictureMode,
                paidAccount(), sentenceSetting.isChecked()).ordinal());
        contents.addView(pictureSetting, -1, -2);
        // If turning sentences off makes the current choice unavailable, the selection falls back
        // to `ask`. `notifyDataSetChanged` then re-renders the rows with their new enabled state
        // and suffixes.
        sentenceSetting.setOnCheckedChangeListener((button, checked) -> {
            if (!pictureAdapter.isEnabled(pictureSetting.getSelectedItemPosition()))
                pictureSetting.setSelection(StudyTools.PictureMode.ask.ordinal());
            pictureAdapter.notifyDataSetChanged();
        });
        // Captures the unsaved review mode, reset minute, switch and picture mode into a draft,
        // and passes it to `draw`, which brings it back here as `saved`.
        redrawForTheme = () -> {
            Bundle draft = new Bundle();
            reviewMode.draft(draft);
            draft.putInt("minute", minute[0]);
            draft.putBoolean("lessonSentences", sentenceSetting.isChecked());
            draft.putString("lessonPicture",
                    pictureModes[pictureSetting.getSelectedItemPosition()].name());
            draw(draft);
        };
        interfaceLanguageSetting();
        button(body, "Сохранить", -17017, () -> {
            SharedPreferences.Editor editor = prefs.edit();
            // When review-mode validation fails, nothing is applied, so none of the settings are
            // persisted.
            if (!reviewMode.save(editor)) return;
            // A changed day-start minute invalidates the undo history. It is cleared and written
            // through the same editor, so it is committed together with the new minute.
            if (minute[0] != prefs.getInt("resetMinute", 240)) {
                lessonUndo.clear();
                lessonUndo.save(editor);
            }
            editor.putInt("resetMinute", minute[0])
                    .putBoolean("lessonSentences", sentenceSetting.isChecked())
                    .putString("lessonPicture",
                            pictureModes[pictureSetting.getSelectedItemPosition()].name()).apply();
            // Drops the cached daily plan and the current practice state so the next draw uses the
            // new settings; `draw()` without a draft rebuilds from the just-saved prefs.
            dailyWork.invalidate(); practiceId = "";
            reveal = false;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(body.getWindowToken(), 0);
            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show(); draw(); });
        space(body, 12);
        text(body, "В основе интервальных повторений — метод Петра Возняка.\nAlgorithm SM-2, © Copyright SuperMemo World, 1991.", 13, colors.muted, false);
    }

    private void reopenProfile() {
        // Restarts with `openProfile` and finishes this instance, so the whole UI is rebuilt from
        // the new account state.
        startActivity(new Intent(this, LessonActivity.class).putExtra("openProfile", true));
        finish();
    }

    private void refreshAccount() {
        // Snapshot compared in the callback; a logout or edit started meanwhile makes this reply
        // stale.
        int revision = authRevision;
        PracticeApi.async(() -> PracticeApi.json("auth/me", new JSONObject()), (data, error) -> {
            if (revision != authRevision || isFinishing() || isDestroyed()) return;
            // Session expiry is recognised by this exact error text; it signs out locally and
            // restarts on the profile.
            if ("Срок входа истёк. Войдите в аккаунт ещё раз.".equals(error)) {
                account.signOut();
                reopenProfile();
                return;
            }
            if (error == null && data.optJSONObject("user") != null) {
                boolean nextPaid = "paid".equals(data.optJSONObject("user").optString("plan"));
                JSONObject user = data.optJSONObject("user");
                // Computed before `updateIdentity` overwrites the stored email and nickname.
                boolean identityChanged = !account.email().equals(user.optString("email")) ||
                        !account.nickname().equals(user.optString("nickname"));
                account.updateIdentity(user);
                // A plan change resets practice state and always redraws; a pure identity change
                // redraws only when the profile is showing.
                if (paid != nextPaid) {
                    paid = nextPaid; practiceId = ""; reveal = false; draw();
                }
                else if (identityChanged && screen.equals("profile")) draw();
            }
        });
    }

    boolean signedIn() { return account.signedIn(); }

    /**
     * `register` chooses the form's initial mode. The callback's `authenticate` flag picks the
     * register or login endpoint, and the nickname is sent only for registration; `JSONObject.put`
     * with null leaves the key out.
     */
    void openAccountForm(boolean register) {
        if (accountBusy) return;
        new AccountForm(this, register, (form, authenticate, email, password, nickname) -> {
            accountBusy = true;
            PracticeApi.async(() -> PracticeApi.json(authenticate ? "auth/register" : "auth/login",
                    new JSONObject().put("email", email).put("password", password)
                            .put("nickname", authenticate ? nickname : null)),
                    (data, error) -> {
                accountBusy = false;
                if (isDestroyed() || isFinishing()) return;
                // On success the form closes and the activity restarts. If storing the session
                // throws, the failure message replaces the error and the form stays open.
                if (error == null) try { account.accept(data, authenticate); form.dismiss();
                    reopenProfile(); return; } catch (Exception ignored) {
                    error = "Не удалось сохранить вход. Войдите ещё раз."; }
                form.showFailure(error);
            });
        }).show();
    }

    private void logout() {
        if (accountBusy) return;
        accountBusy = true;
        // Bumped before the request so an `auth/me` reply still in flight cannot redraw with the
        // old account.
        authRevision++;
        PracticeApi.async(() -> PracticeApi.json("auth/logout", new JSONObject()),
                (data, error) -> {
                    accountBusy = false;
                    if (isFinishing() || isDestroyed()) return;
                    // A failed logout keeps the local session; only a successful reply signs out.
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    account.signOut();
                    reopenProfile();
                });
    }

    /**
     * A signed-in user gets a dialog titled with the email that offers logout; otherwise the login
     * form opens.
     */
    void initialAccount() {
        if (signedIn()) language.alert().setTitle(account.email())
                .setPositiveButton("Закрыть", null)
                .setNegativeButton("Выйти", (dialog, which) -> logout()).show();
        else openAccountForm(false);
    }

    /**
     * A tappable row with a sideways chevron; the `endpoint` string passed here decides which
     * fields `editAccount` shows.
     */
    private void accountSetting(LinearLayout layout, String title, String endpoint) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(16), 0, dp(14), 0);
        layout.addView(row, -1, -2);
        text(row, title, 15, colors.ink, true).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        ImageView arrow = new ImageView(this); arrow.setImageResource(R.drawable.ic_sentence_chevron);
        arrow.setRotation(-90); arrow.setColorFilter(colors.muted); row.addView(arrow, dp(18), dp(18));
        row.setFocusable(true); row.setContentDescription(title); row.setOnClickListener(v -> editAccount(endpoint, title));
    }

    /**
     * Adds a labelled single-line field with `TYPE_CLASS_TEXT` always ORed in, a hard length cap
     * from `LengthFilter`, and 10dp of spacing after it.
     */
    private EditText accountField(LinearLayout form, String hint, int flags, int limit) {
        TextView label = text(form, hint, 13, colors.muted, true);
        EditText input = new EditText(this); input.setSingleLine(); input.setInputType(flags | InputType.TYPE_CLASS_TEXT);
        input.setTypeface(regular); input.setId(View.generateViewId());
        input.setContentDescription(hint);
        label.setLabelFor(input.getId());
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); input.setTextColor(colors.ink); input.setTextSize(16);
        input.setPadding(dp(12), 0, dp(12), 0); input.setBackground(bg(colors.soft, 12));
        form.addView(input, -1, dp(48)); space(form, 10); return input;
    }

    private void editAccount(String endpoint, String title) {
        if (accountBusy) return;
        // "nickname" shows only the nickname field, "email" shows the new address plus the current
        // password, and "password" shows current, new and repeat; any other endpoint shows only
        // the current password.
        boolean nickname = endpoint.equals("nickname");
        boolean email = endpoint.equals("email");
        ScrollView scroll = new ScrollView(this); LinearLayout form = column(); scroll.addView(form);
        form.setPadding(dp(20), dp(12), dp(20), 0);
        EditText input = nickname || email ? accountField(form, nickname ? "Никнейм" : "Новая почта",
                nickname ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, nickname ? 24 : 254) : null;
        if (input != null) input.setText(nickname ? account.nickname() : account.email());
        EditText current = nickname ? null : accountField(form, "Текущий пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        EditText newPassword = endpoint.equals("password") ? accountField(form, "Новый пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256) : null;
        EditText repeat = newPassword == null ? null : accountField(form, "Повторите новый пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        TextView error = text(form, "", 13, colors.danger, false); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AlertDialog dialog = language.alert().setTitle(title).setView(scroll).setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show(); language.watch(dialog.getWindow().getDecorView());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The last visible field gets a Done action that submits the form.
        EditText lastField = repeat != null ? repeat : current != null ? current : input;
        lastField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lastField.setOnEditorActionListener((view, actionId, keyEvent) -> {
            // Accepts the IME Done action and also a hardware Enter key-down, which arrives with a
            // different action id.
            if (actionId != EditorInfo.IME_ACTION_DONE && (keyEvent == null ||
                    keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER ||
                    keyEvent.getAction() != KeyEvent.ACTION_DOWN)) return false;
            ok.performClick(); return true;
        });
        // The listener is set on the button after `show`, replacing the dialog's default click
        // handling, so the dialog stays open on validation errors.
        ok.setOnClickListener(view -> {
            String value = input == null ? "" : input.getText().toString().trim();
            String currentValue = current == null ? "" : current.getText().toString();
            String newValue = newPassword == null ? "" : newPassword.getText().toString();
            // Rules are checked in order and only the first failure is shown; e.g. a 6-character
            // new password with a matching repeat reports the length rule.
            if (nickname && !AccountForm.validNickname(value))
                error.setText("От 3 до 24 символов: русские или английские буквы, цифры, дефис и подчёркивание.");
            else if (email && !Patterns.EMAIL_ADDRESS.matcher(value).matches())
                error.setText("Введите правильный адрес почты.");
            else if (current != null && currentValue.isEmpty())
                error.setText("Введите текущий пароль.");
            else if (newPassword != null && newValue.length() < 8)
                error.setText("Новый пароль должен содержать минимум 8 символов.");
            else if (repeat != null && !newValue.equals(repeat.getText().toString()))
                error.setText("Новые пароли не совпадают.");
            else if (!accountBusy) {
                // Bumping `authRevision` voids pending refreshes. The buttons and back-cancel are
                // disabled until the reply arrives.
                accountBusy = true; authRevision++; error.setText("");
                ok.setEnabled(false); cancel.setEnabled(false); dialog.setCancelable(false);
                // The body uses the endpoint name as its key, e.g. "email" posts `{"email": value,
                // "currentPassword": ...}` to "auth/email".
                PracticeApi.async(() -> { JSONObject body = new JSONObject();
                    if (input != null) body.put(endpoint, value);
                    if (current != null) body.put("currentPassword", currentValue);
                    if (newPassword != null) body.put("newPassword", newValue);
                    return PracticeApi.json("auth/" + endpoint, body); },
                        (data, failure) -> {
                    accountBusy = false;
                    if (isDestroyed() || isFinishing()) return;
                    // On expiry the dialog closes, the local session is cleared and the profile
                    // reopens.
                    if ("Срок входа истёк. Войдите в аккаунт ещё раз.".equals(failure)) {
                        dialog.dismiss(); account.signOut(); reopenProfile(); return; }
                    // Other failures show inline and re-enable the dialog so the user can retry.
                    if (failure != null) { error.setText(failure);
                        ok.setEnabled(true); cancel.setEnabled(true); dialog.setCancelable(true); return; }
                    // On success the returned user updates the stored identity before the redraw,
                    // so the profile shows the new values.
                    account.updateIdentity(data.optJSONObject("user")); dialog.dismiss(); draw();
                    Toast.makeText(this, endpoint.equals("password") ? "Пароль изменён."
                            : "Изменения сохранены.", Toast.LENGTH_SHORT).show(); });
            }
        });
    }

}
