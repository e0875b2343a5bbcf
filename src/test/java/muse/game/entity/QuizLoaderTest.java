/*
 * Checks that QuizLoader reads a quiz file from the media directory named by the media system
 * property and turns each line into a row of question, three answers and an answer letter, padded
 * to eight columns. Each test points MediaLocation at a temporary directory by setting the
 * property and calling configure(null), and the finally block clears the property and configures
 * again so later tests do not see the temporary path. The first test covers a REM line, a short
 * line and a blank line; the second caps a sixty-question file at fifty rows.
 */
package muse.game.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import muse.util.MediaLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The quiz robot's questions, read from a quiz file under <media>/text/quiz/. */
class QuizLoaderTest {

    @Test
    void selectsAndReadsQuizFile(@TempDir Path media) throws Exception {
        System.setProperty("media", media.toString());
        // MediaLocation is configured again after the property is set, so the loader looks in the
        // temporary directory.
        MediaLocation.configure(null);
        try {
            Path quiz = Files.createDirectories(media.resolve("text/quiz"));
            // Fields are split on semicolons with surrounding spaces trimmed, and the REM line is
            // skipped, so the France question becomes row 0.
            Files.writeString(quiz.resolve("quiz1.txt"), String.join("\n",
                "REM capitals",
                "Capital of France? ; Paris ; Rome ; Oslo ; a",
                "OK",
                "2+2? ; 3 ; 4 ; 5 ; b",
                "",
                "after the blank line ; x ; y ; z ; c", ""));
            QuizLoader loader = new QuizLoader();
            String[][] data = loader.selectQuiz();
            assertArrayEquals(new String[] {"Capital of France?", "Paris", "Rome", "Oslo", "a", null, null, null},
                data[0]);
            // A line shorter than "REM" is read as a row, not taken for a comment.
            assertEquals("OK", data[1][0]);
            // The 2+2 line lands in row 2 because OK took row 1, and its fifth field is the answer
            // letter b.
            assertEquals("b", data[2][4]);
            // The array has rows beyond those read, and the line after the blank one is not
            // counted, giving three questions.
            assertNull(data[3][0]);
            assertEquals(3, loader.getNumberOfQuestions());
        } finally {
            System.clearProperty("media");
            MediaLocation.configure(null);
        }
    }

    @Test
    void readsTheFirstFiftyQuestionsOfALongerQuiz(@TempDir Path media) throws Exception {
        System.setProperty("media", media.toString());
        MediaLocation.configure(null);
        try {
            Path quiz = Files.createDirectories(media.resolve("text/quiz"));
            StringBuilder text = new StringBuilder();
            // Sixty numbered questions with no REM or blank lines, so only the fifty-row limit
            // stops the reading.
            for (int i = 1; i <= 60; i++) {
                text.append("Question ").append(i).append("? ; yes ; no ; maybe ; a\n");
            }
            Files.writeString(quiz.resolve("quiz1.txt"), text.toString());
            QuizLoader loader = new QuizLoader();
            String[][] data = loader.selectQuiz();
            assertEquals(50, data.length);
            assertEquals("Question 50?", data[49][0]);
            assertEquals(50, loader.getNumberOfQuestions());
        } finally {
            System.clearProperty("media");
            MediaLocation.configure(null);
        }
    }
}
