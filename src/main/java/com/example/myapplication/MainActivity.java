/*
 * Runs the login screen for a remote management server: it checks the server, account and password
 * fields, signs in, and hands the session to WebViewActivity. initActivity starts one of three
 * paths. A link with query data logs in at once; saved preferences with all four values skip the
 * network and open the web view; otherwise the fields are filled for manual entry. Login sends a
 * Basic-auth GET, and on success or a 2FA challenge it chains to EncryptPassword, which saves the
 * credentials and routes on. The fields server, account, password, encryptPassword and
 * base64Encode are shared across these asynchronous steps and read again by RouteToWebView.
 */
package com.example.myapplication;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private EditText etServer;
    private EditText etAccount;
    private EditText etPassword;
    private TextView errorServer;
    private TextView errorAccount;
    private TextView errorPassword;
    private TextView emptyServer;
    private TextView emptyAccount;
    private TextView emptyPassword;
    private Button btnLogin;

    private Dialog mDialog;
    private String server;
    private String account;
    private String password;
    /**
     * Holds the "result" string the getEncryptPwd call returns, or a saved copy of it. It is reset
     * to "" whenever fresh input replaces it, and an empty value keeps getStorageInfo from
     * auto-routing.
     */
    private String encryptPassword;
    /**
     * Holds the Basic credential, which is the Base64 of "account:password" with no line wraps. It
     * is set just before a request is queued, because getHeaders reads this field when Volley
     * sends the request.
     */
    private String base64Encode;
    private final static String defaultServer = "http://server.example";
    private final static String defaultAccount = "admin@company.example";
    private final static String defaultPassword = "YOUR_PASSWORD";

    /**
     * Request code for the WebViewActivity launch. onActivityResult only resets the screen when a
     * result comes back under this code with RESULT_OK.
     */
    public static final int FUNC_LOGIN = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActivity();
    }

    /**
     * Reads the saved "Language" key, which defaults to "zh-CN". That value picks simplified
     * Chinese, "zh-TW" picks Locale.TAIWAN, and any other value falls back to English.
     * initActivity calls this before setContentView so the inflated layout resolves its strings in
     * the chosen locale.
     */
    public void setLocale(){
        SharedPreferences sharedPref = getSharedPreferences("serverInfo", Context.MODE_PRIVATE);
        String language = sharedPref.getString("Language", "zh-CN");

        Locale locale;
        if(language.equals("zh-CN")){
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("zh-TW")){
            locale = Locale.TAIWAN;
        } else {
            locale = Locale.ENGLISH;
        }
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    public void initActivity(){
        setLocale();
        setContentView(R.layout.activity_main);

        etServer = findViewById(R.id.etServer);
        etAccount = findViewById(R.id.etAccount);
        etPassword = findViewById(R.id.etPassword);
        encryptPassword = "";

        // A launching link carries server, username and password as query parameters. These fill
        // the fields and start Login directly, without the Validate checks the button applies. A
        // missing parameter makes setText receive null.
        Uri data = getIntent().getData();
        if(data != null){
            etServer.setText(data.getQueryParameter("server"));
            etAccount.setText(data.getQueryParameter("username"));
            etPassword.setText(data.getQueryParameter("password"));
            encryptPassword = "";
            System.out.println("透過QRcode進入 ");
            Login();
        } else {
            getStorageInfo();
        }

        // The listeners are attached after the fields are filled, so the prefilled text above does
        // not trigger the hint updates.
        setValidator();

        btnLogin = findViewById(R.id.login);
        btnLogin.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The checks short-circuit in order, so an invalid server skips the account and
                // password checks.
                if( Validate("Server") && Validate("Account") && Validate("Password") ){
                    Login();
                } else {
                    Toast.makeText(MainActivity.this, R.string.validateError, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == FUNC_LOGIN && resultCode == RESULT_OK){
            // reset value & login page
            etAccount.setText("");
            etPassword.setText("");
            encryptPassword = "";
            // a QR link's values were used once; show the login page, not that login again
            getIntent().setData(null);
            // initActivity runs setContentView again, so every view field is rebound and the
            // listeners are attached to the new views. Any language saved in the meantime also
            // takes effect.
            initActivity();
        }
    }

    /**
     * Loads the four saved values and always restores the server field. Only when all four are
     * non-empty does it rebuild the Basic credential and open the web view without contacting the
     * server. If any value is missing, it just prefills the account and password.
     */
    protected void getStorageInfo(){
        SharedPreferences sharedPref = getSharedPreferences("serverInfo", Context.MODE_PRIVATE);
        this.server = sharedPref.getString("Server", "");
        this.account = sharedPref.getString("Account", "");
        this.password = sharedPref.getString("Password", "");
        this.encryptPassword = sharedPref.getString("EncryptPassword", "");

        etServer.setText(this.server);

        if((!this.server.isEmpty()) && (!this.account.isEmpty()) &&(!this.password.isEmpty()) && (!this.encryptPassword.isEmpty())){
            String base64User = this.account+":"+this.password;
            byte[] base64UserArray = new byte[0];
            try {
                base64UserArray = base64User.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            base64Encode = Base64.encodeToString(base64UserArray, Base64.NO_WRAP).trim();
            RouteToWebView();
        } else {
            etAccount.setText(this.account);
            etPassword.setText(this.password);
        }
    }
    /**
     * Shows the loading dialog, which stays open until a listener here or in EncryptPassword
     * closes it. It then reads the fields and queues a GET to server + "/rmm/v1/accounts/login".
     */
    protected void Login(){
        mDialog = LoadingUtils.createLoadingDialog(this);

        // Removes every literal backslash-slash pair, so "a\/b" becomes "ab". Ordinary slashes are
        // kept.
        this.server = etServer.getText().toString().replace("\\/", "");
        this.account = etAccount.getText().toString();
        this.password = etPassword.getText().toString();
        // Worked example: account "a" and password "b" give "a:b", whose UTF-8 bytes encode to
        // "YTpi", and the header becomes "Basic YTpi". If the encoding call failed, the empty
        // array would give an empty credential.
        String base64User = this.account+":"+this.password;
        byte[] base64UserArray = new byte[0];
        try {
            base64UserArray = base64User.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        base64Encode = Base64.encodeToString(base64UserArray, Base64.NO_WRAP).trim();
        System.out.println(this.server+"  "+this.account);

        String loginURL = this.server + "/rmm/v1/accounts/login";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, loginURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // login success
                        System.out.println(response.toString());
                        EncryptPassword();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadingUtils.closeDialog(mDialog);

                if(error.networkResponse != null) {
                    NetworkResponse response = error.networkResponse;
                    System.out.println("Login Error: [" + response.statusCode + "] " + error.toString());
                    // A 401 whose header map mentions the 2FA marker is treated like success and
                    // moves on to EncryptPassword. Any other status shows the input error, and no
                    // response at all shows the network error.
                    if (response.statusCode == 401 && (response.headers.toString().contains("X-DeviceOn-2FA"))){
                        // need 2FA
                        System.out.println("get error 2FA");
                        EncryptPassword();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.inputError, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                }
                // Runs after EncryptPassword has only been queued. Its response arrives later and
                // sets the value, so this reset does not wipe it.
                encryptPassword = "";
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                params.put("Authorization", "Basic " + base64Encode);

                return  params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }
    /**
     * Second step of login. It asks the server for the encrypted form of the password, closes the
     * dialog either way, and on success persists all four values before opening the web view.
     */
    private void EncryptPassword(){
        // the password is a path segment, so reserved characters must be escaped
        String encryptPwdURL = this.server + "/rmm/v1/appinfo/getEncryptPwd/" + Uri.encode(this.password);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, encryptPwdURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LoadingUtils.closeDialog(mDialog);
                        try {
                            // If "result" is missing, getString throws. The catch then skips both
                            // the save and the routing, so the user stays on this screen with no
                            // message.
                            encryptPassword = response.getString("result");
                            System.out.println("加密密碼: ***");

                            SharedPreferences preference = getSharedPreferences("serverInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preference.edit();
                            // Saves all four values in one apply. The next getStorageInfo can then
                            // route straight to the web view.
                            editor.putString("Server", server).putString("Account", account).putString("Password",password).putString("EncryptPassword",encryptPassword).apply();

                            System.out.println("Server: " + server);
                            RouteToWebView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadingUtils.closeDialog(mDialog);
                Toast.makeText(MainActivity.this, R.string.encryptError, Toast.LENGTH_SHORT).show();
            }
        });
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }
    /**
     * Passes the current credentials and both derived values to WebViewActivity as extras. It
     * starts that activity for a result, so a RESULT_OK return under FUNC_LOGIN resets this
     * screen.
     */
    private void RouteToWebView(){
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("server", this.server);
        bundle.putString("account", this.account);
        bundle.putString("password", this.password);
        bundle.putString("encryptPassword", this.encryptPassword);
        bundle.putString("base64Encode", this.base64Encode);
        intent.putExtras(bundle);
        startActivityForResult(intent, FUNC_LOGIN);
    }

    /**
     * Binds the hint views and attaches live checks to each field. A red error hint shows for
     * non-empty text that fails its pattern, and an empty-field hint shows for blank text. These
     * are display only; the button still calls Validate with the same patterns.
     */
    private void setValidator(){
        errorServer = findViewById(R.id.errorServer);
        errorAccount = findViewById(R.id.errorAccount);
        errorPassword = findViewById(R.id.errorPassword);
        emptyServer = findViewById(R.id.emptyServer);
        emptyAccount = findViewById(R.id.emptyAccount);
        emptyPassword = findViewById(R.id.emptyPassword);

        etServer.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // 表單值改變的時候觸發
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")){
                    Pattern p = Pattern.compile("^((https|http)?:\\/\\/)?([\\da-zA-Z0-9\\.-]+)\\.([a-zA-Z0-9\\.]{2,6})([\\/\\w \\.-]*)(:[0-9]{4})*$");
                    Matcher m = p.matcher(s);
                    if(m.matches()){
                        errorServer.setVisibility(View.GONE);
                    } else {
                        errorServer.setVisibility(View.VISIBLE);
                    }
                    emptyServer.setVisibility(View.GONE);
                } else {
                    errorServer.setVisibility(View.GONE);
                    emptyServer.setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {}
        });
        // Runs on both focus gain and focus loss. It shows the empty hint for a blank field the
        // user has not typed in, which the text watcher alone would miss.
        etServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(etServer.getText().toString().equals("")){
                    errorServer.setVisibility(View.GONE);
                    emptyServer.setVisibility(View.VISIBLE);
                }
            }
        });

        etAccount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // 表單值改變的時候觸發
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")){
                    Pattern p = Pattern.compile("^([A-Za-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})$");
                    Matcher m = p.matcher(s);
                    if(m.matches()){
                        errorAccount.setVisibility(View.GONE);
                    } else {
                        errorAccount.setVisibility(View.VISIBLE);
                    }
                    emptyAccount.setVisibility(View.GONE);
                } else {
                    errorAccount.setVisibility(View.GONE);
                    emptyAccount.setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {}
        });
        etAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(etAccount.getText().toString().equals("")){
                    errorAccount.setVisibility(View.GONE);
                    emptyAccount.setVisibility(View.VISIBLE);
                }
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // 表單值改變的時候觸發
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")){
                    // Requires at least 8 characters, a lowercase letter or underscore, an
                    // uppercase letter, a digit, and a non-word character or underscore.
                    // "Abcdef1!" passes and "Abcdefg1" fails, while "ABCDEF1_" passes because the
                    // underscore meets two of the rules.
                    Pattern p = Pattern.compile("^(?=.{8,}$)(?=.*?[a-z_])(?=.*?[A-Z])(?=.*?[0-9])((?=.*?\\W)|(?=.*?_)).*$");
                    Matcher m = p.matcher(s);
                    if(m.matches()){
                        errorPassword.setVisibility(View.GONE);
                    } else {
                        errorPassword.setVisibility(View.VISIBLE);
                    }
                    emptyPassword.setVisibility(View.GONE);
                } else {
                    errorPassword.setVisibility(View.GONE);
                    emptyPassword.setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {}
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(etPassword.getText().toString().equals("")){
                    errorPassword.setVisibility(View.GONE);
                    emptyPassword.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Rechecks one field by name with the same patterns as the live hints. A blank field returns
     * false, and so does any type string other than the three handled.
     */
    private Boolean Validate(String type){
        if(type.equals("Server")){
            String server = etServer.getText().toString();
            if(server.equals("")){
                return false;
            } else {
                Pattern p = Pattern.compile("^((https|http)?:\\/\\/)?([\\da-zA-Z0-9\\.-]+)\\.([a-zA-Z0-9\\.]{2,6})([\\/\\w \\.-]*)(:[0-9]{4})*$");
                Matcher m = p.matcher(server);
                if(m.matches()){
                    return true;
                }
                return false;
            }
        } else if (type.equals("Account")){
            String account = etAccount.getText().toString();
            if(account.equals("")){
                return false;
            } else {
                Pattern p = Pattern.compile("^([A-Za-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})$");
                Matcher m = p.matcher(account);
                if(m.matches()){
                    return true;
                }
                return false;
            }
        } else if (type.equals("Password")) {
            String password = etPassword.getText().toString();
            if(password.equals("")){
                return false;
            } else {
                Pattern p = Pattern.compile("^(?=.{8,}$)(?=.*?[a-z_])(?=.*?[A-Z])(?=.*?[0-9])((?=.*?\\W)|(?=.*?_)).*$");
                Matcher m = p.matcher(password);
                if(m.matches()){
                    return true;
                }
                return false;
            }
        }
        return false;
    }
}
