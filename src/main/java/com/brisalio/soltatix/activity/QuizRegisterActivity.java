/*
 * Collects a user name and a country before a quiz. The title bar takes the tour colour, and the
 * country spinner is filled from an array resource. The go button checks both values and opens
 * QuizActivity with the tour id, name and country. The skip button opens QuizActivity with no
 * extras. Neither button finishes this activity, so it stays under the quiz.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;

/**
 *  Registration screen shown before a quiz: asks for a user name and a country.
 */
public class QuizRegisterActivity extends ActivityBase implements AdapterView.OnItemSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_quiz_register);

        // final so the go button's listener can pass it on.
        final long tourId = getIntent().getLongExtra("tourid",0L);
        View quizTitleLayout = findViewById(R.id.quiz_title_layout);
        Tour tour = Datastore.getTour(tourId);

        quizTitleLayout.setBackgroundColor(TourData.tourColorByTour(tour));

        Spinner spinner = (Spinner) findViewById(R.id.country_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.countries_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // The selection callbacks are empty; the chosen country is read straight from the spinner
        // when the button is clicked.
        spinner.setOnItemSelectedListener(this);

        findViewById(R.id.register_go_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuizRegisterActivity.this, QuizActivity.class);
                TextView username = (TextView) findViewById(R.id.username);
                Spinner country = (Spinner) findViewById(R.id.country_spinner);

                String userName = username.getText().toString();
                String quizCountry = (String)country.getSelectedItem();

                // Invalid input does nothing and shows no error.
                if (isUserNameAndCountryValid(userName, quizCountry)) {
                    intent.putExtra("tourid", tourId);
                    intent.putExtra(QuizActivity.EXTRA_USER_NAME, userName);
                    intent.putExtra(QuizActivity.EXTRA_COUNTRY, quizCountry);
                    startActivity(intent);
                }
            }

            private boolean isUserNameAndCountryValid(String userName, String quizCountry){
                // Rejects an empty name, a name that equals the hint text, and an empty country;
                // for example, a user who types exactly the hint is refused.
                return (userName != null && !userName.isEmpty()) &&
                       !userName.equals(S.DIALOG_QUIZ_SCREEN_NAME_HINT()) &&
                       (quizCountry != null && !quizCountry.isEmpty());
            }
        });

        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuizRegisterActivity.this, QuizActivity.class);
                // Skipping sends no tour id, so QuizActivity falls back to 0.
                startActivity(intent);
            }
        });

	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    public void onBack(View view) {
        finish();
    }
}
