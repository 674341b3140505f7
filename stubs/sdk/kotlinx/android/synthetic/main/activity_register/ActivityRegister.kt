// Stand-in for the Kotlin Android Extensions accessors of layout activity_register (the plugin is
// gone from current Kotlin): each view looked up by its id.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renlalio.baselibrary.R

val Activity.titleText: TextView get() = findViewById(R.id.titleText)
val Activity.goBack: View get() = findViewById(R.id.goBack)
val Activity.verification: TextView get() = findViewById(R.id.verification)
val Activity.sign: View get() = findViewById(R.id.sign)
val Activity.userNameEdit: EditText get() = findViewById(R.id.userNameEdit)
val Activity.verificationEdit: EditText get() = findViewById(R.id.verificationEdit)
val Activity.passwordEdit: EditText get() = findViewById(R.id.passwordEdit)
