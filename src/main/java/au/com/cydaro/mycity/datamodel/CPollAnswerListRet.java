/*
 * Carries a list of poll answers together with a count; the count is set separately and is not
 * derived from the list size.
 */
package au.com.cydaro.mycity.datamodel;

import java.util.ArrayList;

public class CPollAnswerListRet {
    private ArrayList<CPollAnswer> answerList;
    private int count;

    public ArrayList<CPollAnswer> getAnswerList() {
        return answerList;
    }

    public void setAnswerList(ArrayList<CPollAnswer> answerList) {
        this.answerList = answerList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
