/*
 * Login screen: username and password go to ApiClient.login, which stores the token, and the
 * member home opens. It also leads to registration (a form built from registerConfig and sent
 * with registerSubmit, or the web page in RegisterWebActivity when the server asks for it) and to
 * password reset (resetPasswordStart, then the chosen channel, then the e-mail address when the
 * server needs it; servers without reset tokens get the one-step resetPassword).
 */
package com.lanlenix.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.TokenStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Halaman masuk + daftar + lupa password. */
public class LoginActivity extends AppCompatActivity {
    private ApiClient api;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        api = new ApiClient(new TokenStore(this));
        Ui.gradientText((TextView) findViewById(R.id.txtLoginBrand));

        EditText user = findViewById(R.id.inputUsername);
        EditText pass = findViewById(R.id.inputPassword);
        CheckBox age = findViewById(R.id.chkAge);
        View btn = findViewById(R.id.btnLogin);
        btn.setOnClickListener(v -> {
            String u = user.getText().toString().trim(), p = pass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) { toast("Username dan password wajib diisi"); return; }
            if (!age.isChecked()) { toast("Konfirmasi usia 18+ terlebih dahulu"); return; }
            btn.setEnabled(false);
            api.login(u, p, new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject json) {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }
                @Override public void onError(String message) { btn.setEnabled(true); toast(message); }
            });
        });
        findViewById(R.id.linkRegister).setOnClickListener(v -> openRegister());
        findViewById(R.id.linkForgot).setOnClickListener(v -> askText("Lupa password", "Username, email atau nomor WA", this::resetStart));

    }

    // ===== Daftar =====

    /** Server memilih: form native (fields) atau halaman web. */
    private void openRegister() {
        api.registerConfig(new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject cfg) {
                JSONArray fields = ApiClient.arr(cfg, "fields");
                if ("web".equals(cfg.optString("mode")) || fields.length() == 0) {
                    startActivity(new Intent(LoginActivity.this, RegisterWebActivity.class));
                } else {
                    showRegisterForm(fields);
                }
            }
            @Override public void onError(String message) {
                startActivity(new Intent(LoginActivity.this, RegisterWebActivity.class));
            }
        });
    }

    private void showRegisterForm(JSONArray fields) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        List<EditText> inputs = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f == null) continue;
            EditText e = new EditText(this);
            e.setHint(f.optString("label", f.optString("name")));
            e.setTag(f.optString("name"));
            if ("password".equals(f.optString("type"))) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            form.addView(e);
            inputs.add(e);
        }
        AlertDialog d = new AlertDialog.Builder(this, R.style.Theme_Lanlenix_AlertDialog)
                .setTitle("Daftar").setView(form)
                .setPositiveButton("Daftar", null).setNegativeButton("Batal", null).show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            JSONObject body = new JSONObject();
            try {
                for (EditText e : inputs) {
                    String val = e.getText().toString().trim();
                    if (val.isEmpty()) { toast(e.getHint() + " wajib diisi"); return; }
                    body.put((String) e.getTag(), val);
                }
            } catch (Exception ignored) { }
            api.registerSubmit(body, new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject json) {
                    d.dismiss();
                    ((EditText) findViewById(R.id.inputUsername)).setText(body.optString("username"));
                    toast(json.optString("message", "Pendaftaran berhasil, silakan masuk"));
                }
                @Override public void onError(String message) { toast(message); }
            });
        });
    }

    // ===== Lupa password =====

    private void resetStart(String contact) {
        api.resetPasswordStart(contact, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                String token = r.optString("reset_token");
                JSONArray ch = ApiClient.arr(r, "channels");
                if (token.isEmpty()) { resetOneStep(contact, ch.optString(0, "email")); return; }
                String[] names = new String[ch.length()];
                for (int i = 0; i < names.length; i++) names[i] = ch.optString(i);
                if (names.length == 1) { resetChoice(token, names[0]); return; }
                new AlertDialog.Builder(LoginActivity.this, R.style.Theme_Lanlenix_AlertDialog)
                        .setTitle("Kirim reset lewat")
                        .setItems(names, (dlg, which) -> resetChoice(token, names[which])).show();
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void resetChoice(String token, String channel) {
        api.resetPasswordChoice(token, channel, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (r.optBoolean("need_email")) {
                    askText("Email", "Alamat email akun", email -> api.resetPasswordEmail(token, email, done()));
                } else {
                    toast(r.optString("message", "Instruksi reset terkirim"));
                }
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void resetOneStep(String contact, String channel) { api.resetPassword(contact, channel, done()); }

    private ApiClient.Callback done() {
        return new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) { toast(r.optString("message", "Instruksi reset terkirim")); }
            @Override public void onError(String message) { toast(message); }
        };
    }

    /** Dialog satu kolom (dialog_forgot); kolom kosong tidak dikirim. */
    private void askText(String title, String hint, java.util.function.Consumer<String> send) {
        View v = getLayoutInflater().inflate(R.layout.dialog_forgot, null);
        ((TextView) v.findViewById(R.id.txtForgotTitle)).setText(title);
        EditText input = v.findViewById(R.id.inputForgot);
        input.setHint(hint);
        AlertDialog d = new AlertDialog.Builder(this).setView(v).show();
        v.findViewById(R.id.btnForgotClose).setOnClickListener(x -> d.dismiss());
        v.findViewById(R.id.btnForgotSend).setOnClickListener(x -> {
            String val = input.getText().toString().trim();
            if (val.isEmpty()) { toast(hint + " wajib diisi"); return; }
            d.dismiss();
            send.accept(val);
        });
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
