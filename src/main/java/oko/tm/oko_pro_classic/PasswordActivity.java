/*
 * Password gate: the button compares the typed text with the app password in the start preferences
 * and, on a match, clears StartActivity.need_check_password. The screen closes after every press,
 * whether or not the password matched. onResume closes it at once when that flag is already false,
 * so it isn't shown again once the password has been accepted.
 */
package oko.tm.oko_pro_classic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PasswordActivity extends Activity {

    SharedPreferences mSettings;

    // Пароль
    EditText txtPassword_;
    Button button_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        mSettings = getSharedPreferences(StartActivity.START_PREFERENCES, Context.MODE_PRIVATE);

        // Пароль
        txtPassword_ = (EditText) findViewById(R.id.txtPassword_);
        button_password = (Button) findViewById(R.id.button_password);

        button_password.setOnClickListener(new  View.OnClickListener() {

            @Override
            public void onClick(View v){

                Log.d("ContentValues", "Нажата кнопка Password");

                try {
                    // пароль
                    String app_pass = "";

                    if (mSettings.contains(StartActivity.START_PREFERENCES_APPPASSWORD)) {
                        // Получаем пароль приложения из настроек
                        app_pass = mSettings.getString(StartActivity.START_PREFERENCES_APPPASSWORD, "");
                    }

                    String password_ = txtPassword_.getText().toString();

                    // Если введенный пользователем пароль совпадает с паролем из программы
                    if (password_.equals(app_pass)) {
                        // Дальше проверки пароля не нужны
                        StartActivity.need_check_password = false;
                    }
                    // This runs for a wrong password too, leaving need_check_password true.
                    PasswordActivity.this.finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }// onClick
        });

    }

    @Override
    protected void onResume() { // Что делать при возвращении
        super.onResume();

        Log.d("ContentValues", "PasswordActivity onResume");
        // This also runs on the first start, so if the flag is already false the activity finishes
        // before any input is taken.
        if(!StartActivity.need_check_password){ finish(); }
    }

    @Override
    protected void onDestroy() { // Что делать при закрытии
        super.onDestroy();
        Log.d("ContentValues", "PasswordActivity onDestroy");
    }

    @Override
    protected void onPause() { // Что делать при ухода с активити
        super.onPause();
        Log.d("ContentValues", "PasswordActivity onPause");
    }

    @Override
    public void onStop(){ // Что делать при закрытии активити
        super.onStop();
        Log.d("ContentValues", "PasswordActivity onStop");
    }
}
