package com.solletia.mmessanger;

import androidx.appcompat.app.AppCompatActivity;

// LoginActivity only opens this screen; its own work is not part of this project
public class ResetPasswordActivity extends AppCompatActivity {
}
