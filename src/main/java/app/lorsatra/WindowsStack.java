/*
 * Keeps a stack of StackNode windows for one remote process and places each new window in the
 * activity's shared ordering: windowList, a flat list of all windows, and taskWindows, per-task
 * lists keyed by task id, with processOrder giving the order of tasks. pushWindow opens a node,
 * inserts its window, popups right above their parent and other windows through addWindow, then
 * pushes the node. clearStack undoes this from the top, dismissing dialogs, unlinking each window
 * from both lists and releasing bitmaps. createBitmap supplies node bitmaps with one
 * cache-clearing retry on memory exhaustion.
 */
package app.lorsatra;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import panel.ContentView;
import panel.KeyEventListener;
import app.client.support.WindowType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public final class WindowsStack
{
    /**
     * Raw Stack of StackNode; its bottom element is what StackNode.open uses as the parent view.
     */
    public final Stack nodes = new Stack();
    
    /**
     * Set by StackNode.open for each opened window and passed to clearCache on memory exhaustion.
     */
    public int processId;
    
    public NuboClientActivity activity = null;

    public WindowsStack(final NuboClientActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Tries ARGB_8888 at the requested size twice; the first OutOfMemoryError calls
     * activity.clearCache for this stack's process, and if both tries fail a 10x10 bitmap is
     * returned instead. The result is erased to transparent on every path.
     */
    public static Bitmap createBitmap(WindowsStack ws, int width, int height)
    {
        Bitmap bitmap = null;
        boolean restartRemoteApp = false;
        int maxTry = 2;

        while(bitmap == null && maxTry > 0)
        {
            try
            {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            }
            catch(OutOfMemoryError e)
            {
                if(!restartRemoteApp)
                {
                    ws.activity.clearCache(ws.processId);
                    
                    restartRemoteApp = true;
                    
                    Log.e("nubo.WindowsStack", "OOM creating new bitmap. released memory and trying again", e);
                }
                
                --maxTry;
            }
        }

        if(bitmap == null)
            bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.TRANSPARENT);
            
        return bitmap;
    }

    /**
     * Matches a window by either its wndId or its nuboWndId and returns the first match from the
     * bottom of the stack, or null when none matches or the stack is empty.
     */
    public final StackNode findNodeByWndId(final int windowId)
    {
        int index = -1;
        if(!nodes.isEmpty())
        {
            for(final Iterator it = nodes.iterator(); it
                    .hasNext();)
            {
                final StackNode aNode = (StackNode) it.next();

                if(aNode.window.getWndId() == windowId
                    || aNode.window.getNuboWndId() == windowId)
                {
                    index = nodes.indexOf(aNode);
                    break;
                }
            }
        }

        if(index < 0)
            return null;
        else 
            return (StackNode) nodes.get(index);
    }
    
    public final PopupWindowHost getWindowById(final int windowId)
    {
        StackNode node = this.findNodeByWndId(windowId);
        
        if(node != null)
            return node.window;
        else 
            return null;
    }

    public final StackNode pushWindow(final KeyEventListener touchKeyEventListener, 
            int processId,
            final int windowId, //target
            final int nuboWndId,
            final byte windowType,
            final Integer anchorX,
            final Integer offsetX,
            final Integer offsetY,
            final Byte dialogFlags,
            int w, 
            int h,
            final int inputMode,
            int zOrder,
            int popupParentWindowId,
            int windowFlags)
    {
        final StackNode sNode = new StackNode(this, w, h);

        // The popup's parent is looked up on this stack only, and its touch handler becomes the
        // popup's anchor view; popups get no window flags.
        if(windowType == WindowType.POPUPWINDOW.value)
        {
            PopupWindowHost parentWnd = getWindowById(popupParentWindowId);
            
            ContentView parentContentView = parentWnd.getTouchHandler();
            
            sNode.open(touchKeyEventListener,
                        processId, 
                        windowId, //target
                        nuboWndId, 
                        windowType,                    
                        anchorX,
                        offsetX,
                        offsetY,
                        null,
                        inputMode,
                        (View)parentContentView,
                        0);
            
            PopupWindowHost popupWnd = sNode.window;
            
            int parentZOrder = parentWnd.getZOrder();
            ArrayList workWindowList = activity.windowList;
            // The parent's task id is its zOrder above the low nine bits.
            ArrayList ourTaskWindows = activity.taskWindows.get(parentZOrder >> 9);
            int toIndex = -1;
            
            // the popup goes right above its parent window
            for(int i = ourTaskWindows.size() - 1; i >= 0; --i)
            {
                PopupWindowHost targetWnd = (PopupWindowHost) ourTaskWindows.get(i);
                if(targetWnd == parentWnd)
                {
                    toIndex = i + 1;
                    break;
                }
            }
            
            popupWnd.setZOrder(parentZOrder);
            
            ourTaskWindows.add(toIndex, popupWnd);
            
            // The windowList position is the task's bottom window plus the index in the task list,
            // which assumes the task's windows form one run: bottom window at 5 and parent at task
            // index 1 puts the popup at task index 2 and list position 7.
            workWindowList.add(workWindowList.indexOf(ourTaskWindows.get(0)) + toIndex, popupWnd);
        }
        else 
        {
            if(windowType == WindowType.ACTIVITY.value)
            {
                sNode.open(touchKeyEventListener,
                        processId, 
                        windowId, 
                        nuboWndId, 
                        windowType,                    
                        null,
                        null, 
                        null, 
                        null, 
                        null,
                        null,
                        windowFlags);
            }
            else 
            {
                sNode.open(touchKeyEventListener,
                        processId, 
                        windowId, 
                        nuboWndId, 
                        windowType,                    
                        null,
                        null, 
                        null, 
                        dialogFlags, 
                        null,
                        null,
                        windowFlags);
            }            
            
            // Activities and dialogs go through addWindow with the zOrder they were given; popups
            // keep the placement done above.
            addWindow(sNode.window, zOrder);
        }

        // The node is pushed only after its window is placed in the ordering lists.
        nodes.push(sNode);
        
        return sNode;
    }

    public final void addWindow(final PopupWindowHost newWnd, final int zOrder)
    {
        // the low 9 bits hold the window index inside the task, the rest the task id
        int winIndex = zOrder & 0x000001ff;
        // For zOrder 0x403 (1027), winIndex is 3 and taskIndex is 2.
        int taskIndex = (zOrder & 0xfffffe00) >> 9;
        newWnd.setZOrder(zOrder);

        Log.i("nubo.WindowsStack",
                "addWindowForActivityDialog. taskId: " + taskIndex +
                ", index: " + winIndex + ", newWnd.getType(): " +
                newWnd.getType()
                );
        
        ArrayList workWindowList = activity.windowList;
        ArrayList ourTaskWindows = activity.taskWindows.get(taskIndex);
        ArrayList taskOrder = activity.processOrder;
        
        // First window of a task: the task is ordered and its list created here, and the method
        // returns without the in-task search below.
        if(ourTaskWindows == null)
        {
            int minPosition = workWindowList.size();

            // For a task other than the current one, the new task goes just below the last task in
            // processOrder that has windows: its entry before that task, its window before that
            // task's bottom window. Without such a task the window goes to the end of windowList
            // and the task to the end of processOrder, as does the current task or an empty order.
            if(!taskOrder.isEmpty() && activity.currentTaskId != taskIndex)
            {
                boolean taskPosFound = false;

                for(int i = taskOrder.size() - 1; i >= 0; --i)
                {
                    Integer taskIdKey = (Integer) taskOrder.get(i);
                    ArrayList winList = activity.taskWindows.get(taskIdKey);

                    if(winList != null)
                    {
                        if(winList.size() > 0)
                        {
                            PopupWindowHost bottomTaskWindow = (PopupWindowHost) winList.get(0);
                            minPosition = workWindowList.indexOf(bottomTaskWindow);
                            
                            taskOrder.add(i, taskIndex);
                            taskPosFound = true;
                            
                            break;
                        }
                    }
                }

                if(!taskPosFound || minPosition < 0)
                {
                    minPosition = workWindowList.size();
                    taskOrder.add(taskIndex);
                }
            }
            else
            {
                taskOrder.add(taskIndex);
            }
            
            ourTaskWindows = new ArrayList();
            activity.taskWindows.put(taskIndex, ourTaskWindows);

            ourTaskWindows.add(newWnd);
            workWindowList.add(minPosition, newWnd);
            
            return;
        }
        
        // Default slot is the top of the task; the scan from the bottom stops at the first window
        // the new one belongs beneath.
        int properIndex = ourTaskWindows.size();
        
        for(int i = 0; i < ourTaskWindows.size(); ++i)
        {
            final PopupWindowHost targetWindow = (PopupWindowHost) ourTaskWindows.get(i);
            
            // Low nine bits of the target's zOrder, the same field as winIndex, so the tests below
            // compare window indexes within the task.
            final int targetWindowTaskId = targetWindow.getZOrder() & 0x1ff;
            
            int targetProcessId = targetWindow.getProcessId();

            String sourcePackageName = activity.packageNames.get(newWnd.getProcessId());
            String targetPackageName = activity.packageNames.get(targetProcessId);
            
            if(targetWindow.getType() == WindowType.POPUPWINDOW.value)
            {
                Log.i("nubo.WindowsStack", "addWindowForActivityDialog. win is popup, skip it");
                continue;
            }
            
            // A window not from the android package is placed below the first window that is.
            if("android".equals(targetPackageName) && !"android".equals(sourcePackageName))
            {
                properIndex = i;
                break;
            }
            
            // A new activity stops below the first activity with a higher index; e.g. with
            // activities of index 1 and 3, a new index 2 lands between them. New dialogs never
            // stop here.
            if(winIndex < targetWindowTaskId)
            {
                if(newWnd.getType() == WindowType.DIALOG.value) 
                {
                    Log.i("nubo.WindowsStack", "addWindowForActivityDialog. our index is lower from winIndex. but our win is dialog - continue.");
                }
                else
                {
                    if(targetWindow.getType() == WindowType.ACTIVITY.value)
                    {
                        Log.i("nubo.WindowsStack", "addWindowForActivityDialog. our index is lower from winIndex. stop.");
                        properIndex = i;
                        break;
                    }
                    else 
                    {
                        Log.i("nubo.WindowsStack", "addWindowForActivityDialog. our index is lower from winIndex. but our win is dialog - continue.");
                    }
                }
            }

            // A new activity also stops below a dialog whose index is equal or higher, so such
            // dialogs stay above activities of their level.
            if((winIndex <= targetWindowTaskId) &&
                (targetWindow.getType() == WindowType.DIALOG.value) &&
                (newWnd.getType() == WindowType.ACTIVITY.value))
            {
                properIndex = i;
                Log.i("nubo.WindowsStack", "addWindowForActivityDialog. our index is equal to winIndex. but win is dialog, stop");
                break;
            }
        }
        
        int firstOurTaskWindowListPosition = workWindowList.indexOf(ourTaskWindows.get(0));
        
        int newWorkListIndex = firstOurTaskWindowListPosition + properIndex;
        
        ourTaskWindows.add(properIndex, newWnd);
        
        // The windowList position is clamped: a negative one goes to 0 and one past the end goes
        // to the end.
        if(newWorkListIndex < 0)
            workWindowList.add(0, newWnd);
        else
            workWindowList.add(Math.min(newWorkListIndex, workWindowList.size()), newWnd);
    }
    
    public final void clearStack()
    {
        // Only a warning is logged; release can block in releaseBitmap until every locked bitmap
        // is unlocked.
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            Log.e("nubo.WindowsStack", "clearWindowsStack. This method should not be called from the Main Thread");
        }

        ArrayList workWindowList = activity.windowList;

        while(!this.nodes.isEmpty())
        {
            // Works from the top of the stack, dismissing a dialog before its node is removed.
            StackNode sNode = (StackNode) this.nodes.peek();

            if(sNode.window instanceof Dialog)
            {
                ((Dialog)sNode.window).dismiss();
            }

            if(this.nodes != null && !this.nodes.isEmpty())
            {
                this.nodes.pop();
                
                //Z-Order
                workWindowList.remove(sNode.window);
                
                // The window's zOrder locates its task list; an empty or missing list drops the
                // task from taskWindows and processOrder.
                int stackNodeTaskId = sNode.window.getZOrder() >> 9;
                ArrayList taskWindowsList = activity.taskWindows.get(stackNodeTaskId);
                
                if(taskWindowsList != null)
                    taskWindowsList.remove(sNode.window);
                
                if(taskWindowsList == null || taskWindowsList.isEmpty())
                {
                    activity.taskWindows.remove(Integer.valueOf(stackNodeTaskId));
                    // Integer.valueOf makes this remove by value rather than by index.
                    activity.processOrder.remove(Integer.valueOf(stackNodeTaskId));
                }
            }
            else
            {
                Log.e("nubo.Debugger", "clearWindowsStack::Empty window stack. ");
            }

            // Released after unlinking, so the window leaves the ordering lists even while its
            // bitmap release waits.
            sNode.release();
        }
    }
}
