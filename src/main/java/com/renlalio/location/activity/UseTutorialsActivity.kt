package com.renlalio.location.activity

import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

/** How to use the app, in plain text. */
class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials)
