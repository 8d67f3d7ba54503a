/*
 * Shows news items fetched in the background and opens the tapped item's link in another app. The
 * view setup binds a NewsListAdapter to the shared news list and registers the fragment as an
 * observer of NewsQuery. Each resume submits that query to a single-thread executor and shows the
 * activity's progress bar, and each pause cancels it. Results arrive in update, which replaces the
 * list contents on the UI thread and hides the bar; a null result only hides the progress.
 */
package com.obvilio.vonatdroid.ui.news

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.databinding.FragmentNewsBinding
import com.obvilio.vonatdroid.sys.Observer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import androidx.fragment.app.Fragment

class NewsFragment : Fragment(), Observer {
    private lateinit var binding: FragmentNewsBinding
    private val provider = NewsQuery()
    /**
     * Owned here and handed to the adapter, so its contents show after notifyDataSetChanged; every
     * access locks on the list itself.
     */
    private val news = ArrayList<NewsItem>()
    private var listAdapter: NewsListAdapter? = null
    /**
     * One worker thread, so queries from successive resumes run one after another, never together.
     */
    private val queueScheduler: ExecutorService = Executors.newSingleThreadExecutor()
    private var queueFuture: Future<*>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentNewsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        try {
            val context: Context = requireContext()
            listAdapter = NewsListAdapter(context, R.layout.news_row, news)
            binding.newsListView.adapter = listAdapter
            provider.addObserver(this)
            binding.newsListView.onItemClickListener = onItemClickListener
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return root
    }

    override fun onResume() {
        try {
            super.onResume()
            // Queues provider.run on the worker thread, so every return to the screen downloads
            // the list again.
            queueFuture = queueScheduler.submit(provider)
            val activity = activity as MainActivity
            activity.binding.globalProgressBar.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onPause() {
        try {
            // cancel(true) drops a query not yet started and interrupts one already running;
            // before any resume the future is null and this is skipped.
            queueFuture?.cancel(true)
            super.onPause()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            // Ends the worker thread, which no later resume of this instance can need.
            queueScheduler.shutdownNow()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun update(data: Any?) {
        try {
            if (data == null) {
                val activity = activity as MainActivity
                if(getActivity() != null) {
                    activity.hideProgress()
                }
            } else if (data is MutableList<*>) {
                val activity = activity as MainActivity
                // update can be reached from the worker thread, so the view and adapter changes
                // are posted to the UI thread.
                activity.runOnUiThread(Runnable {
                    try {
                        activity.binding.globalProgressBar.visibility = View.GONE
                        synchronized(news) {
                            news.clear()
                            news.addAll(data as MutableList<NewsItem>)
                        }
                        listAdapter?.notifyDataSetChanged()
                    } catch (e: Exception) {
                        Log.i(TAG, null, e)
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * position indexes news in the adapter's order; the link opens through an ACTION_VIEW intent,
     * and failures such as no app handling it are logged.
     */
    private val onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        try {
            synchronized(news) {
                val news = news.get(position)
                Log.i(TAG, "klikkurl:" + news.link + " for " + news.title)
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(news.link)
                )
                startActivity(browserIntent)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    companion object {
        const val TAG = "HomeFragment"
    }
}
