package au.com.cydaro.mycity.datamodel;

import java.util.ArrayList;

/**
 * A page of notes together with the server's total count.
 */
public class CNoteListRet {
    private ArrayList<CNote> noteList;
    /**
     * The server's count, kept apart from the list size.
     */
    private int count;
    /**
     * Set by the screen that asked for this page; what it counts (a page index or the number of
     * items already loaded) is the screen's choice.
     */
    private int page;

    public ArrayList<CNote> getNoteList() {
        return noteList;
    }

    public void setNoteList(ArrayList<CNote> noteList) {
        this.noteList = noteList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
