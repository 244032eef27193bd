/*
 * Connects a point-of-interest search screen to a suggestion searcher: typing in the search field
 * sends each new text, together with the current point's location, to the searcher, and results
 * come back through a callback that refreshes the list adapter. The presenter owns one searcher
 * for its whole life. bind wires the list, the clear button, the text watcher and the callback,
 * then starts an initial search. release destroys the searcher.
 */
package com.baidu.panocam.app.activity.poi.search.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.poi.search.engine.PoiSuggestSearcher;
import com.baidu.panocam.app.activity.poi.search.engine.SearchCallback;

import java.util.List;

public class PoiSearchPresenter {
    private PoiSuggestSearcher searchEngine;

    public PoiSearchPresenter() {
        searchEngine = new PoiSuggestSearcher();
    }

    /**
     * Does nothing if either argument is null. Otherwise info is captured by the listeners, so
     * every later search uses info's location and the adapter keeps info as its current point.
     */
    public void bind(Activity context, final PoiInfo info) {
        if (null == context || null == info) {
            return;
        }

        ListView lv = (ListView) context.findViewById(R.id.search_lv);
        final PoiAdapter adapter = new PoiAdapter();
        lv.setAdapter(adapter);
        adapter.setCurrentPoi(info);

        // The handler is bound to the thread that calls bind, so bind needs a thread with a
        // Looper.
        final Handler handler = new Handler();
        SearchCallback callback = new SearchCallback() {
            @Override
            public void onResult(final String key, final List<PoiInfo> list) {
                // Results are posted to the handler, so adapter updates run on the bind thread
                // whichever thread invokes onResult.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateData(key, list);
                    }
                });
            }

            @Override
            public void onError() {

            }
        };
        searchEngine.setCallback(callback);

        final EditText editText = (EditText) context.findViewById(R.id.search_et);
        final View btnClear = context.findViewById(R.id.poi_search_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher below, which hides this button and searches
                // again with empty text.
                editText.setText(null);
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the text is non-empty. The search itself
                // runs on every change, including with empty text.
                String search = null;
                if (null != s) {
                    search = s.toString();
                    if (search.isEmpty()) {
                        btnClear.setVisibility(View.INVISIBLE);
                    } else {
                        btnClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnClear.setVisibility(View.INVISIBLE);
                }
                searchEngine.search(search, info.getLocation());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.addTextChangedListener(textWatcher);

        // The field starts empty, and an initial search runs with a null key so suggestions can
        // arrive before any typing. The adapter is reset to that key with no list.
        String search = null;
        editText.setText(search);
        searchEngine.search(search, info.getLocation());
        adapter.updateData(search, null);
        if (null != search) {
            editText.setSelection(search.length());
        }
    }

    /**
     * Tears down the searcher created in the constructor.
     */
    public void release() {
        searchEngine.destroy();
    }
}
