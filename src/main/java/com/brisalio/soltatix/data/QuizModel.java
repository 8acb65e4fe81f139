/*
 * Holds one quiz: an ordered list of question ids, a retake flag and per-language titles, with the
 * user's progress kept in preferences keyed by quiz uid and device locale. Answer state lives in
 * each QuestionModel, fetched from the Datastore by id, and these methods walk those questions to
 * find the next unanswered one, to tell whether any is answered and to total the result. The
 * stored next index and the questions' answered flags must agree, so init resets both and
 * getNextQuestionIndex advances the index past answered questions.
 */
package com.brisalio.soltatix.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.ImmutableMap;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Preferences;
import com.brisalio.util.Util;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class QuizModel extends VersionedModel {
	
	/**
	 * Same class-load pattern as QuestionModel, with its own preferences interface.
	 */
	private static final QuizPref pref = Preferences.create(QuizPref.class, Autour.getAndroidApplication());
    /**
     * Question ids in play order; positions in this list are the indexes the next-question methods
     * store.
     */
    public List<Long> questions;
    
    @JsonProperty("prevent_retake")
    public boolean preventRetake;
    
    public boolean isPreventRetake() { 
    	return preventRetake; 
    }
    
    public void setIsTaken(boolean taken) { 
    	pref.setTaken(taken, getLocaleKey()); 
    }

    public boolean isTaken() { 
    	return pref.isTaken(false, getLocaleKey());
    }

    public void setIsRemovedFromScrapbook(boolean removedFromScrapbook) {
    	pref.setRemovedFromScrapbook(removedFromScrapbook, getLocaleKey());
    }

    public boolean isRemovedFromScrapbook() {
    	return pref.isRemovedFromScrapbook(false, getLocaleKey());
    }

    /**
     * The value is stored as a position in questions.
     */
    public void setNextQuestionId(int id) {
    	pref.setNextQuestionIndex(id, getLocaleKey());
    }

    /**
     * Starts at the stored index and, while the question there is answered, calls
     * increaseCurrentQuestionIndex and jumps to the new stored index; it stops at the first
     * unanswered or missing question. With ids [A,B,C], stored 0, A answered and B not: the index
     * moves to 1, the loop breaks at B and 1 is returned. If every question is answered the result
     * equals questions.size().
     */
    public int getNextQuestionIndex() {
    	int index = pref.nextQuestionIndex(0, getLocaleKey());
    	boolean find = false;
    	for (int i = index ; i < questions.size() ; i++) {
    		QuestionModel model = Datastore.getVersionById(questions.get(i), QuestionModel.class);
    		if (model != null && model.isAnswered()) {
    			increaseCurrentQuestionIndex();
    			find = true;
    			// Minus one because the loop's i++ runs next and lands on the new stored index.
    			i = pref.nextQuestionIndex(0, getLocaleKey()) - 1;
    		} else
    			break;
    		
    		index = i;
    	}
    	
    	// Reread because after a jump the loop variable can end one short of the stored value.
    	if (find)
    		index = pref.nextQuestionIndex(0, getLocaleKey());

    	return index;
    }
    
    public int getNumberOfQuestions() {
    	return questions.size();
    }
    
    public Long getQuestionIdByIndex(int index) {
    	return questions.get(index);
    }
    
    /**
     * Each Long is unboxed for ==, so ids compare by value; -1 means the id is not in this quiz.
     */
    public int getQuestionIndexById(long questionId) {
    	int index = 0;
    	for (Long id : questions) {
    		if (id == questionId)
    			return index;
    		
    		index++;
    	}
    	
    	return -1;
    }
    
    /**
     * True as soon as any one question is answered, not only when all are.
     */
    public boolean isAnswered(){
    	for (Long id : questions) {
    		QuestionModel model = Datastore.getVersionById(id, QuestionModel.class);
    		if (model != null && model.isAnswered())
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Questions missing from the Datastore are left out of every count, and score adds each
     * correct question's full getScore rather than the stored user score. Three 1000-point
     * questions, two answered, one correctly, give total_score 3000, score 1000, total_answered 2,
     * correct_answered 1, total 3.
     */
    public Map<String, Integer> getQuizResult() {
    	int totalScore = 0;
    	int score = 0;
    	int totalAnswered = 0;
    	int correctAnswered = 0;
    	int total = 0;
    	
    	for (Long id : questions) {
    		QuestionModel model = Datastore.getVersionById(id, QuestionModel.class);
    		
    		if (model == null)
    			continue;
    		
    		total++;
    		
    		totalScore += model.getScore();

    		if (model.isAnswered() == false)
    			continue;
    		
    		totalAnswered++;
    		
    		if (model.isAnsweredCorrect() == false)
    			continue;
    		
    		correctAnswered++;
    		
    		score += model.getScore();
    	}

    	return com.google.common.collect.ImmutableMap.of("total_score", totalScore, "score", score, 
    			"total_answered", totalAnswered, "correct_answered", correctAnswered, "total", total);
    }
    
    /**
     * Resets the quiz flags for the current locale and then each question's stored state, so a
     * retake starts from position 0.
     */
    public void init() {
    	pref.setTaken(false, getLocaleKey());
    	pref.setNextQuestionIndex(0, getLocaleKey());
    	
    	for (Long id : questions) {
    		Datastore.getVersionById(id, QuestionModel.class).init();
    	}
    }
    
    /**
     * Moves the stored index forward at least one step, skipping questions that are missing, lack
     * a language entry or are already answered. From stored 0 with question 1 answered and
     * question 2 open, the index becomes 2; with none open it becomes the question count.
     */
    public void increaseCurrentQuestionIndex(){
    	int index = pref.nextQuestionIndex(0, getLocaleKey());
    	while((++index) < getNumberOfQuestions()) {
    		QuestionModel model = Datastore.getVersionById(getQuestionIdByIndex(index), QuestionModel.class);
    		
    		if (model == null || Util.byLanguage(model.i18n) == null || model.isAnswered() == true)
    			continue;
    		else
    			break;
    	}
    	
    	pref.setNextQuestionIndex(index, getLocaleKey());
    }
    
    /**
     * Clears the file named after QuizPref for every quiz and locale; question progress is cleared
     * by QuestionModel.deletePref.
     */
    public static void deletePref(Context context) {
    	SharedPreferences p = context.getSharedPreferences( QuizPref.class.getCanonicalName(), Context.MODE_PRIVATE );
        p.edit().clear().commit();
    }
    
    /**
     * Same uid plus locale key as QuestionModel, so quiz progress is per quiz and per device
     * language.
     */
    private String getLocaleKey() {
    	android.app.Application app = Autour.getAndroidApplication();
    	Locale l = app.getResources().getConfiguration().locale;
    	String localeKey = l.toString();
    	String key = String.valueOf(uid) + "_" + localeKey;
    	
    	return key;
    }
    
    /* ---------------------------------------- Class Declaration ---------------------------------------- */
    public static class QuizByLanguage {
    	public String title = "";

    	QuizByLanguage() {}
    }
    
    /**
     * Getters take a fallback value first, setters the value first, and both then take the key.
     */
    interface QuizPref {
        boolean isTaken(boolean v, String localeKey);
        void setTaken(boolean v, String localeKey);
        boolean isRemovedFromScrapbook(boolean v, String localeKey);
        void setRemovedFromScrapbook(boolean v, String localeKey);
        int nextQuestionIndex(int v, String localeKey);
        void setNextQuestionIndex(int id, String localeKey);
    }
    
    /**
     * Per-language quiz data, holding only a title for each entry.
     */
    public Map<String, QuizModel.QuizByLanguage> i18n;
    
    /**
     * Lets Datastore map the type name quiz to this class.
     */
    public static void register() {
        Datastore.registerTypeNameOverride("quiz", new TypeReference<QuizModel>() {
        });
    }

}
