package br.com.fenvofen.fenvofen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Login extends AppCompatActivity {

    private ImageView creg_photo;
    private String encoded_photo;
    private SharedPreferences autoLogin;
    public static ViewFlipper init_vf;
    private SharedPreferences.Editor autoLoginEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialization);

        // DEFININDO A FONTE PADRÃO PARA O APP
        FontsController.defaultAppFont = FontsController.getFont(this, "Primer");
        FontsController.defaultAppFontBold = FontsController.getFont(this, "PrimerB");

        // RECUPERANDO O ELEMENTO PARENT
        FrameLayout main_initialization = findViewById(R.id.main_initialization);

        // MANIPULANDO AS FONTES DOS ELEMENTOS TEXTVIEW E BUTTONS
        FontsController.findAllTexts(main_initialization);

        // ANIMAÇÃO DE ALPHA COM VALOR INICIAL DE 0 E FINAL DE 1
        // DEFININDO O DURATION DE 1 SEGUNDO
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);
        init_vf = findViewById(R.id.init_vf);
        init_vf.setInAnimation(fadeIn);

        // PERGUNTANDO AO USUÁRIO SE PERMITE A LEITURA DO CARTÃO SD, LEITURA DE DOCUMENTOS E GPS
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.MANAGE_DOCUMENTS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

            final String permission[] = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.MANAGE_DOCUMENTS, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
            requestPermissions(permission, 1);
        }

        // ATUALIZANDO A CONFIGURAÇÃO DO LOADCONTROLLER
        LoadingController.activity = Login.this;
        LoadingController.activityName = "Login";

        // RECUPERANDO AS CONFIGURAÇÕES SALVAS
        autoLogin = getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);

        initialize();
    }

    // CHAMADA QUE INICIALIZARÁ A LOGO
    private void initialize(){

        final LinearLayout oc_logo = findViewById(R.id.oc_logo);

        // ALPHA DE 0 PARA 1
        Animation newFadeIn = new AlphaAnimation(0, 1);

        // DEFININDO O DURATION DE 0.8 SEGUNDOS
        newFadeIn.setDuration(800);

        // LISTENER PARA VERIFICAR QUANDO O LOGO TERMINAR A SUA ANIMAÇÃO
        newFadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
      /* STARTING */
            }

            public void onAnimationEnd(Animation animation) {
      /* LOGO TERMINOU DE SE MOVER, ENTAO INICIALIZAR O RESTANTE DA TELA */
                login();
            }

            public void onAnimationRepeat(Animation animation) {
      /* REPETINDO */
            }

        });
        oc_logo.startAnimation(newFadeIn);
    }

    // CHAMADA QUE INICIALIZA O REGISTRO E LOGIN
    private void login(){

        Button adv_register, client_register;
        final EditText log_email, log_pass;
        final Button login_btn;
        final TextView auto_login;
        final ImageView auto_login_bg;

        // MANDANDO O VIEWFLIPPER PARA A VISÃO DE FUNDO DE LOGIN
        init_vf.setDisplayedChild(1);

        // INSTÂNCIAS DE VARIÁVEIS
        auto_login = findViewById(R.id.auto_login);
        auto_login_bg = findViewById(R.id.auto_login_bg);
        login_btn = findViewById(R.id.login_btn);
        log_email = findViewById(R.id.log_email);
        log_pass = findViewById(R.id.log_pass);

        adv_register = findViewById(R.id.adv_register);
        client_register = findViewById(R.id.client_register);

        // SE EXISTIR USUÁRIO E SENHA SALVOS, COLOCA NOS RESPECTIVOS CAMPOS
        try {

            log_email.setText(autoLogin.getString("username", ""));
            log_pass.setText(autoLogin.getString("password", ""));

        } catch (NullPointerException npe){

            Log.d("oc_log", "usuário e senha nunca foram digitados.");

        }

        // SE EXISTIR AUTOLOGIN SETADO, ENTÃO VAI FAZER O LOGIN AUTOMATICAMENTE
        if(autoLogin.getBoolean("autologin", false)){
            auto_login_bg.setVisibility(View.VISIBLE);

            // CHAMA A CLASSE CONNECTION PASSANDO OS DADOS COMO PARÂMETRO, ASSIM EFETUANDO O LOGIN
            new Connection(this, Login.this, "http://portal.example/mob/login.php", "email=" + Uri.encode(autoLogin.getString("username", "")) + "&password=" + Uri.encode(autoLogin.getString("password", "")));
        }

        // AÇÃO NO LABEL AUTO-LOGIN
        auto_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // ANIMAÇÕES DE ENTRADA E SAÍDA COM TEMPO DE 0.5 SEGUNDO
                final AlphaAnimation bg_anim_in = new AlphaAnimation(0, 1);
                final AlphaAnimation bg_anim_out = new AlphaAnimation(1, 0);

                bg_anim_in.setDuration(500);
                bg_anim_out.setDuration(500);

                // LISTENER PARA A ANIMAÇÃO DE OCULTAR
                bg_anim_out.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
      /* STARTING */
                    }

                    public void onAnimationEnd(Animation animation) {
      /* ESCONDENDO O FUNDO */
                        auto_login_bg.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
      /* REPETINDO */
                    }

                });

                // SE JÁ ESTIVER AUTO-LOGIN ENTÃO IRÁ DESATIVAR, SE NÃO, ATIVAR
                if(auto_login_bg.getVisibility() == View.GONE){
                    auto_login_bg.setVisibility(View.VISIBLE);
                    auto_login_bg.startAnimation(bg_anim_in);

                    // DEFININDO O AUTO-LOGIN COMO TRUE
                    autoLoginEditor = autoLogin.edit();
                    autoLoginEditor.putBoolean("autologin", true);
                    autoLoginEditor.apply();

                }else {
                    auto_login_bg.startAnimation(bg_anim_out);

                    // DEFININDO O AUTO-LOGIN COMO FALSE
                    autoLoginEditor = autoLogin.edit();
                    autoLoginEditor.putBoolean("autologin", false);
                    autoLoginEditor.apply();
                }

            }
        });

        // AÇÃO NO BOTÃO DE LOGIN
        login_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final String email = log_email.getText().toString();
                final String password = log_pass.getText().toString();

                // SALVA O USUÁRIO E SENHA PARA AUTO-LOGIN
                autoLoginEditor = autoLogin.edit();
                autoLoginEditor.putString("username", email);
                autoLoginEditor.putString("password", password);
                autoLoginEditor.apply();

                // ANIMAÇÃO DE CLIQUE NO BOTÃO
                AlphaAnimation click_anim = new AlphaAnimation(0.5f , 1.0f);
                click_anim.setDuration(600);
                login_btn.startAnimation(click_anim);

                // ANIMAÇÃO DE TRANSLATE PARA A ARROW DO BOTÃO
                final ImageView login_ic = findViewById(R.id.login_ic);

                final Animation arrow_anim = new TranslateAnimation(
                        0.0f, 40.0f, 0.0f, 0.0f);
                arrow_anim.setDuration(500);

                arrow_anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
      /* STARTING */
                    }

                    public void onAnimationEnd(Animation animation) {
      /* ESCONDENDO A ARROW */
                        login_ic.setVisibility(View.GONE);

                        if(!email.isEmpty() && !password.isEmpty()){

                            // CHAMA A CLASSE CONNECTION PASSANDO OS DADOS COMO PARÂMETRO, ASSIM EFETUANDO O LOGIN
                            new Connection(Login.this, Login.this, "http://portal.example/mob/login.php", "email=" + Uri.encode(email) + "&password=" + Uri.encode(password));

                        } else {
                            // SE HOUVER ALGUM DOS CAMPOS VAZIOS, DÁ UM ERRO
                            Toast.makeText(Login.this, "Login Inválido!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
      /* REPETINDO */
                    }

                });

                login_ic.setVisibility(View.VISIBLE);
                login_ic.startAnimation(arrow_anim);

            }
        });

        // PREPARANDO A TELA DE CADASTRO DO CLIENTE
        clientreg();

        // AÇÃO NO BOTÃO DE REGISTRO DO CLIENTE
        client_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                init_vf.setDisplayedChild(2);

            }
        });

        // AÇÃO NO BOTÃO DE REGISTRO DE ANUNCIANTE, NÃO FICA NO APLICATIVO, REDIRECIONA O USUÁRIO DIRETAMENTE PARA O SITE
        adv_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Uri uri = Uri.parse("http://www.portal.example/cadastro");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });

    }

    private void clientreg(){

        // INSTÂNCIAS DE VARIÁVEIS
        creg_photo = findViewById(R.id.creg_photo);
        final DatePicker creg_birth = findViewById(R.id.creg_birth);
        final EditText creg_email, creg_pass, creg_name;
        final Spinner creg_state, creg_city;
        Button bt_creg;

        creg_email = findViewById(R.id.creg_email);
        creg_pass = findViewById(R.id.creg_pass);
        creg_name = findViewById(R.id.creg_name);
        creg_state = findViewById(R.id.creg_state);
        creg_city = findViewById(R.id.creg_city);
        bt_creg = findViewById(R.id.bt_creg);

        // AÇÃO DE BUTÃO PARA ENVIAR FOTO
        creg_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
      /* ABRIR APENAS IMAGENS */
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 1);
            }
        });

        SpinnerClass.LocationSpinners(this, R.id.creg_state, R.id.creg_city, R.array.states);

        // AÇÃO NO BOTÃO DE REGISTRAR
        bt_creg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final String email = creg_email.getText().toString();
                final String pass = creg_pass.getText().toString();

                final String name = creg_name.getText().toString();
                final String birth = "" + creg_birth.getDayOfMonth() + "-" + (creg_birth.getMonth() + 1) + "-" + creg_birth.getYear();

                final String state = creg_state.getSelectedItem().toString();
                final String city = creg_city.getSelectedItem().toString();

                // SE TIVER TODOS OS CAMPOS PREENCHIDOS ENTÃO EFETUA O REGISTRO
                if((!email.isEmpty() && !pass.isEmpty() && !name.isEmpty() && !birth.isEmpty() && !state.isEmpty() && !city.isEmpty()) && (encoded_photo != null && !encoded_photo.isEmpty())){

                    // CHAMA A CLASSE CONNECTION PASSANDO OS DADOS COMO PARÂMETRO, ASSIM EFETUANDO O CADASTRO
                    new Connection(Login.this, Login.this, "http://portal.example/class/register.php", "email=" + Uri.encode(email) + "&password=" + Uri.encode(pass) + "&name=" + Uri.encode(name) + "&birth=" + birth + "&state=" + Uri.encode(state) + "&city=" + Uri.encode(city) + "&photo=" + Uri.encode(encoded_photo));

                } else {

                    // SE HOUVER ALGUM DOS CAMPOS VAZIOS, DÁ UM ERRO
                    Toast.makeText(Login.this, "Preencha todos os campos e adicione uma foto!", Toast.LENGTH_LONG).show();

                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();

                    Bitmap scaledBitmap = null;

                    Matrix matrix = new Matrix();
                    int orientation;
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
                    orientation = -1;
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }
                    switch (orientation) {
                        case 0:
                            matrix.postRotate(0);
                            break;
                        case 90:
                            matrix.postRotate(90);
                            break;
                        case 180:
                            matrix.postRotate(180);
                            break;
                        case 270:
                            matrix.postRotate(270);
                            break;
                        default:
                            break;
                    }

                    Bitmap bitmap = null;
                    try (InputStream stream = getContentResolver().openInputStream(selectedImage)) {
                        bitmap = BitmapFactory.decodeStream(stream);
                        if (bitmap == null) {
                            return;
                        }

                        final int newHeight = 500;
                        int originalWidth = bitmap.getWidth();
                        int originalHeight = bitmap.getHeight();
                        final int newWidth = originalWidth * newHeight / originalHeight;

                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                        bitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

      /* APLICAR A IMAGEM NO IMAGEVIEW */
                    creg_photo.setImageBitmap(bitmap);

      /* CONVERTENDO A IMAGEM PARA STRING */
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] imgByte = byteArrayOutputStream.toByteArray();
                    encoded_photo = Base64.encodeToString(imgByte, Base64.DEFAULT);

                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] perm, @NonNull int[] grantResult){
        super.onRequestPermissionsResult(requestCode, perm, grantResult);

        // CHECANDO SE A PERMISSÃO PARA LEITURA EXTERNA FOI ACEITA, CASO CONTRÁRIO, FINALIZA O APLICATIVO
        if((requestCode == 1) && (grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED)){
            Toast.makeText(Login.this, "Inicializando FenvoFen.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(Login.this, "Permissões negadas, aplicativo finalizado.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

}
