package holdings.metanet.jincore

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

/** Local theme picker, used when the Design app can't be opened. A tap stores the theme and closes. */
class ThemeChooserActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val choice = ThemeStore.choice(this)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (t in ThemeCatalog.all()) {
            list.addView(Button(this).apply {
                text = (if (t.id == choice.theme) "✓ " else "") + t.name
                setOnClickListener {
                    ThemeStore.set(this@ThemeChooserActivity, choice.copy(theme = t.id))
                    finish()
                }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
