/*
 * Holds one quiz question loaded from the Datastore, with per-language text and answers in i18n
 * and the user's progress on it kept in preferences rather than in the model. Every progress read
 * and write goes through the static pref with a key built from the question uid and the current
 * device locale, so each language has its own progress on the same question. init resets that
 * progress, setUserSelection records an answer, and the score, star and correctness methods read
 * it back against the answers Util.byLanguage picks.
 */
package com.brisalio.soltatix.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;
import com.brisalio.util.Util;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class QuestionModel extends VersionedModel {
	
	/**
	 * Shared by all instances; the application is fetched from Autour when the class loads.
	 */
	private static QuestionModel.QuestionPref pref = Preferences.create(QuestionModel.QuestionPref.class, Autour.getAndroidApplication());
	
    /**
     * Raw values from the data; unset values fall back to defaults in getTimer and getScore.
     */
    public long timer;
    public long score;
    
    /**
     * Boxed so a missing field stays null, which isUseTimer treats as true.
     */
    @JsonProperty("use_timer")
    public Boolean useTimer;
    
    /**
     * Passes the full question score as the fallback argument.
     */
    public int getUserScore() {
    	return pref.userScore(getScore(), getLocaleKey()); 
    }
    public int getTimeRemain() { 
    	return pref.remainTime(getTimer(), getLocaleKey());
    }
    
    /**
     * Resets progress for the current locale key only: full time, full score, no selection (-1)
     * and not answered.
     */
    public void init() {
    	pref.setRemainTime(getTimer(), getLocaleKey());
    	pref.setUserScore(getScore(), getLocaleKey());
    	pref.setUserSelectedAnswerIndex(-1, getLocaleKey());
    	pref.setAnswered(false, getLocaleKey());
    }
    
    public void setUserScore(int score) {
    	pref.setUserScore(score, getLocaleKey());
    }
    public void setRemainTime(int time) {
    	pref.setRemainTime(time, getLocaleKey());
    }
    
    //填沒有東西的話讓它預設15秒
    public int getTimer() {
    	// The long is cast to int, so the stored timer has to fit in an int.
    	return timer == 0 ? 15 : (int)timer;
    }
    //預設一題一千分
    public int getScore() {
    	// Negative values fall back here too, while getTimer only treats zero as unset.
    	return score <= 0 ? 1000 : (int)score;
    }
    
    /**
     * Records the answer and marks the question answered in one call, so isAnswered and
     * isAnsweredCorrect see it.
     */
    public void setUserSelection(int index, int remainTime, int userScore) {
    	pref.setUserSelectedAnswerIndex(index, getLocaleKey());
    	pref.setRemainTime(remainTime, getLocaleKey());
    	pref.setUserScore(userScore, getLocaleKey());
    	pref.setAnswered(true, getLocaleKey());
    }
    
    public int getNumberOfStars() {
    	// The -1 fallback makes a question with no stored score get zero stars.
    	int userScore = pref.userScore(-1, getLocaleKey());
    	
    	if(userScore <= 0)
    		return 0;

    	// With a 1000 point question, a score of 250 gives 0.25 and one star, 600 gives 0.6 and
    	// two stars, 800 gives three.
    	float ratio = ( (float)userScore / (float)getScore());
    	Debug.print("ratio="+ratio);
    	if (ratio <= 0.25)
    		return 1;
    	else if (ratio > 0.25 && ratio <= 0.75)
    		return 2;
    	else
    		return 3;
    }
    
    /**
     * Returns null when the language entry or its answer list is missing, or the index is out of
     * range.
     */
    public QuestionModel.Answer getAnswerByIndex(int index) {
    	List<QuestionModel.Answer > answers = Util.byLanguage(i18n) == null ? null : Util.byLanguage(i18n).answers;
    	if (answers == null)
    		return null;
    	
    	if (index < answers.size() && index >= 0)
    		return answers.get(index);
    	else
    		return null;
    }
    
    public int getUserAnswerIndex() {
    	return pref.userSelectedAnswerIndex(-1, getLocaleKey());
    }
    
    public void setIsAnswered(boolean answered) {
    	pref.setAnswered(answered, getLocaleKey());
    }
    
    public boolean isAnswered() { 
    	return pref.isAnswered(false, getLocaleKey()); 
    }
    
    /**
     * True when the stored selection points at any answer flagged correct, so several correct
     * answers are accepted; null answers are skipped but still advance the index.
     */
    public boolean isAnsweredCorrect(){
    	if (!isAnswered())
    		return false;
    	
    	if (Util.byLanguage(i18n) == null || Util.byLanguage(i18n).answers == null)
    		return false;
    	
    	int userAnswerIndex = getUserAnswerIndex();
    	int answerIndex = 0;
    	for (QuestionModel.Answer a : Util.byLanguage(i18n).answers) {
    		if (a != null && a.correctAnswer == true) {
    			if (answerIndex == userAnswerIndex)
    				return true;
    		}
    		
    		answerIndex++;
    	}
    	
    	return false;
    }
    
    /**
     * Returns the first answer flagged correct, and 0 when none is flagged or there are no
     * answers, which reads the same as the first answer being correct.
     */
    public int getCorrectAnswerIndex() {
    	int index = 0;
    	
    	if (Util.byLanguage(i18n) == null || Util.byLanguage(i18n).answers == null)
    		return 0;
    	
    	int answerIndex = 0;
    	for (QuestionModel.Answer a : Util.byLanguage(i18n).answers) {
    		if (a != null && a.correctAnswer == true) {
    			index = answerIndex;
    			break;
    		}
    		
    		answerIndex++;
    	}
    	
    	return index;
    }
    
    /**
     * Clears the whole preferences file named after QuestionPref's canonical name, not just the
     * current key.
     */
    public static void deletePref(Context context) {
    	SharedPreferences p = context.getSharedPreferences( QuestionModel.QuestionPref.class.getCanonicalName(), Context.MODE_PRIVATE );
        p.edit().clear().commit();
    }
    
    /**
     * Builds the per-question, per-locale key: uid 42 with locale en_US gives "42_en_US". The
     * locale is read on every call, so after a language change reads and writes use a different
     * key.
     */
    private String getLocaleKey() {
    	android.app.Application app = Autour.getAndroidApplication();
    	Locale l = app.getResources().getConfiguration().locale;
    	String localeKey = l.toString();
    	String key = String.valueOf(uid) + "_" + localeKey;
    	
    	return key;
    }
    
    public int getNumberOfAnswers() {
    	List<QuestionModel.Answer > answers = Util.byLanguage(i18n) == null ? null : Util.byLanguage(i18n).answers;
    	return answers == null ? 0 : answers.size();
    }
    
    public boolean isUseTimer() {
    	return useTimer == null ? true : useTimer.booleanValue();
    }
    
    
    /* ---------------------------------------- Class Declaration ---------------------------------------- */
    interface QuestionPref {
        int userScore(int v, String localeKey);
        void setUserScore(int userScore, String localeKey);
        int remainTime(int v, String localeKey);
        void setRemainTime(int remainTime, String localeKey);
        int userSelectedAnswerIndex(int v, String localeKey);
        void setUserSelectedAnswerIndex(int v, String localeKey);
        boolean isAnswered(boolean v, String localeKey);
        void setAnswered(boolean v, String localeKey);
    }
    
    public static class Answer {
        public String title;
        public String text;
        public long image;
        @JsonProperty("correct_answer")
        public boolean correctAnswer;
        
        /**
         * Answers without the JSON field count as wrong.
         */
        public Answer() {
        	correctAnswer = false;
        }
    }
    
    public static class PostAddition {
        @JsonProperty("post_title")
        public String postTitle;
        
        @JsonProperty("post_text")
        public String postText;
        
        @JsonProperty("post_image")
        public long postImage;
    }
    
    /**
     * One language's copy of the question, picked from i18n by Util.byLanguage.
     */
    public static class QuestionByLanguage {
        public String title;
        public String text;
        public List<QuestionModel.Answer> answers;
        public long image;
        
        @JsonProperty("pre_title")
        public String preTitle;
        
        @JsonProperty("pre_text")
        public String preText;
        
        @JsonProperty("pre_image")
        public long preImage;
        
        @JsonProperty("pre_button")
        public String preButton;
        
        @JsonProperty("post_additions")
        public List<PostAddition> postAdditions;
    }
    
    /**
     * Every answer method checks for a null result from Util.byLanguage before using it.
     */
    public Map<String, QuestionModel.QuestionByLanguage> i18n;
    
    /**
     * Lets Datastore map the type name quiz_question to this class; the anonymous subclass carries
     * the generic type into TypeReference.
     */
    public static void register() {
        Datastore.registerTypeNameOverride("quiz_question", new TypeReference<QuestionModel>() {
        });
    }

}
