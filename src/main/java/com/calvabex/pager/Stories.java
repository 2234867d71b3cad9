/*
 * Supplies a StoryWorker adapter whose size follows the current StoryView content list.
 */
package com.calvabex.pager;

import com.calvabex.activity.StoryView;

/*
 * This class holds the adapter used by the story worker
 */
public class Stories 
{
    public static final StoryWorker.StoryWorkerAdapter storyWorkerUrlsAdapter = 
        new StoryWorker.StoryWorkerAdapter()
        {
            @Override
            public Object getItem(int num)
            {
                // Every item lookup returns null, so only the count is provided.
                return null;
            }

            @Override
            public int getSize()
            {
            	return StoryView.getContentList().size();
            }
        };
    }
