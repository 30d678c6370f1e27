// Stand-in for the phone, not part of the app: plays the script named by -Dscript=FILE on the
// real MainActivity through Phone. A line it does not know, or a step that cannot be done, stops
// it with a message and a failing exit. `mvn test` does not run it (see the README).
package com.branenor.youarehere.phone

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneScript {
    @get:Rule
    val screen = createEmptyComposeRule()

    @Test
    fun play() {
        val script = File(System.getProperty("script") ?: error("name the script with -Dscript=FILE"))
        val phone = Phone(screen)
        val pictures = File("target/phone")
        phone.start()
        script.readLines().forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            println("> $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val args = rest.split(Regex("\\s+"))
            when (word) {
                "model" -> phone.model(rest)
                "grant" -> phone.answerPermission(true)
                "deny" -> phone.answerPermission(false)
                "satellites" -> phone.satellites(*rest.split(',').filter { it.isNotBlank() }.toTypedArray())
                "fix" -> {
                    val named = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                    phone.fix(args[0].toDouble(), args[1].toDouble(), named["altitude"]?.toDouble(), named["accuracy"]?.toFloat())
                }
                "orientation" -> phone.orientation(args[0].toDouble(), args[1].toDouble())
                "tap" -> phone.tap(rest)
                "back" -> phone.back()
                "save" -> phone.answerPicker(File(rest))
                "cancel" -> phone.answerPicker(null)
                "show" -> phone.show(pictures)
                else -> error("line ${index + 1}: unknown step \"$line\"")
            }
        }
    }
}
