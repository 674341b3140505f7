/*
 * Shows the question-and-answer layout and highlights one of its seven question blocks, chosen by
 * an index passed in through getIntent. Once layout is done, the chosen block gets a light blue
 * background and the scroll view jumps to it. The first touch afterwards removes the colour.
 * isHighlighted is the flag shared between the posted highlight and dispatchTouchEvent.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

class AnswerActivity : AppCompatActivity(R.layout.activity_question_answer){

    /**
     * Set only when the posted highlight runs, so touches that arrive before layout finishes clear
     * nothing.
     */
    private var isHighlighted = false

    private val questionView: LinearLayout? by lazy {
        // A missing extra defaults to 1. Any index outside 1 to 7, for example 9, gives null, and
        // then no highlight or scroll happens.
        when (intent?.getIntExtra(INDEX_KEY,1)) {
            1 -> findViewById<LinearLayout>(R.id.question1)
            2 -> findViewById<LinearLayout>(R.id.question2)
            3 -> findViewById<LinearLayout>(R.id.question3)
            4 -> findViewById<LinearLayout>(R.id.question4)
            5 -> findViewById<LinearLayout>(R.id.question5)
            6 -> findViewById<LinearLayout>(R.id.question6)
            7 -> findViewById<LinearLayout>(R.id.question7)
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posting waits until the view has been laid out, so top holds the block's real offset
        // instead of 0.
        questionView?.post {
            isHighlighted = true
            questionView?.setBackgroundColor(Color.parseColor("#c9e7ff"))
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0,questionView?.top ?: 0)
        }
    }

    /**
     * The first touch anywhere clears the highlight. isHighlighted keeps this to a single reset, and the
     * event is still passed on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if(isHighlighted){
            isHighlighted = false
            // Colour 0 is fully transparent, so the block's background is cleared.
            questionView?.setBackgroundColor(0)
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {

        private const val INDEX_KEY = "index_k"

        /**
         * Builds the launch intent. The index picks the question block to highlight, from 1 to 7.
         */
        fun getIntent(context: Context,index:Int):Intent{
            return Intent(context, AnswerActivity::class.java).apply {
                putExtra(INDEX_KEY,index)
            }
        }

    }

}
