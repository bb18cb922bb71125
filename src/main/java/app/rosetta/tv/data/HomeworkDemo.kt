/*
 * Holds fixed sample data for two children: a marked homework sheet each, a five-question practice
 * list each, and a nine-question family quiz. Each Homework wraps HomeworkItem rows with a
 * subject, topic and confidence of 0.95, and every item here is checked by "math". Each Question
 * lists four choices and an integer that, in every entry here, is the index of the right choice;
 * for example, 1 in arjunPractice p2 picks "3/4". Both practice lists use the ids p1 to p5, so an
 * id is unique only within one list. In familyQuiz the last field is "meera" on odd ids with
 * Subtraction and "arjun" on even ids with a fractions skill.
 */
package app.rosetta.tv.data

/** Two demo homework sheets plus practice sets and a mixed family quiz. */
object HomeworkDemo {

    /**
     * Because this is const, the string is inlined at compile time wherever it is used, so callers
     * in other modules keep the old value until they are rebuilt. It is a relative path to a .webp
     * image, with no leading slash.
     */
    const val ARJUN_SHEET = "rosetta/homework/arjun_fractions.webp"
    /**
     * Uses the same rosetta/homework folder and .webp type as ARJUN_SHEET and differs only in the
     * file name. The meera sheet below is tied to it only by name.
     */
    const val MEERA_SHEET = "rosetta/homework/meera_numbers.webp"

    /**
     * q3 and q5 are the only items marked false and the only ones with a non-empty hint. Each hint
     * matches its written answer. In q3, adding 3 + 2 on top and 8 + 8 on the bottom gives the
     * written 5/16. In q5, 2/4 equals 4/8, but dividing both parts by 2 again gives 1/2. Every box
     * starts at 0.300, and all coordinates lie between 0 and 1. q2 and q5 span 0.090 vertically,
     * while the others span 0.040.
     */
    val arjun = Homework(
        subject = "Maths", topic = "Fractions Practice",
        items = listOf(
            HomeworkItem("q1", 1, "1/2 + 1/4 =", "3/4", true,
                NormRect(0.300f, 0.257f, 0.450f, 0.297f), "Adding fractions", "", "math"),
            HomeworkItem("q2", 2, "Which is bigger: 2/3 or 3/5?", "2/3", true,
                NormRect(0.300f, 0.357f, 0.480f, 0.447f), "Comparing fractions", "", "math"),
            HomeworkItem("q3", 3, "3/8 + 2/8 =", "5/16", false,
                NormRect(0.300f, 0.467f, 0.490f, 0.507f),
                "Adding fractions",
                "You added the bottom numbers too. When the bottoms match, add the tops and keep the bottom.",
                "math"),
            HomeworkItem("q4", 4, "Half of 12 is", "6", true,
                NormRect(0.300f, 0.567f, 0.510f, 0.607f), "Finding half", "", "math"),
            HomeworkItem("q5", 5, "Write 4/8 in its simplest form.", "2/4", false,
                NormRect(0.300f, 0.667f, 0.500f, 0.757f),
                "Simplifying fractions",
                "That's equal, but it can be simplified more. Find a number that divides both the top and the bottom.",
                "math"),
            HomeworkItem("q6", 6, "2/5 + 1/5 =", "3/5", true,
                NormRect(0.300f, 0.777f, 0.510f, 0.817f), "Adding fractions", "", "math"),
        ),
        confidence = 0.95f,
    )

    /**
     * The same rule as arjun holds here: q2 is the only wrong item and the only one with a hint.
     * Its "one away" wording holds because 15 - 6 is 9 and the written answer is 8. Every box is
     * 0.100 wide and 0.050 tall at the left edge 0.320, with tops 0.120 to 0.130 apart, from 0.230 down to
     * 0.740.
     */
    val meera = Homework(
        subject = "Maths", topic = "Adding and Taking Away",
        items = listOf(
            HomeworkItem("q1", 1, "7 + 5 =", "12", true,
                NormRect(0.320f, 0.230f, 0.420f, 0.280f), "Addition", "", "math"),
            HomeworkItem("q2", 2, "15 - 6 =", "8", false,
                NormRect(0.320f, 0.360f, 0.420f, 0.410f),
                "Subtraction", "So close, you're one away. Count it again slowly.", "math"),
            HomeworkItem("q3", 3, "9 + 9 =", "18", true,
                NormRect(0.320f, 0.480f, 0.420f, 0.530f), "Addition", "", "math"),
            HomeworkItem("q4", 4, "20 - 11 =", "9", true,
                NormRect(0.320f, 0.610f, 0.420f, 0.660f), "Subtraction", "", "math"),
            HomeworkItem("q5", 5, "6 + 8 =", "14", true,
                NormRect(0.320f, 0.740f, 0.420f, 0.790f), "Addition", "", "math"),
        ),
        confidence = 0.95f,
    )

    /** Fractions practice for the first demo sheet. */
    val arjunPractice: List<Question> = listOf(
        Question("p1", "What is 3/6 in its simplest form?",
            listOf("1/2", "1/3", "2/3", "3/3"), 0,
            "Divide both the numerator and the denominator by 3.", "Simplifying fractions", ""),
        Question("p2", "What is 1/4 + 2/4?",
            listOf("3/8", "3/4", "1/2", "3/16"), 1,
            "Add the numerators, keep the denominator.", "Adding fractions", ""),
        Question("p3", "Simplify 6/8.",
            listOf("3/4", "3/2", "6/4", "2/3"), 0,
            "Divide both the numerator and the denominator by 2.", "Simplifying fractions", ""),
        Question("p4", "What is 3/7 + 2/7?",
            listOf("5/7", "5/14", "14/7", "1"), 0,
            "Add the numerators, keep the denominator.", "Adding fractions", ""),
        Question("p5", "Simplify 8/10.",
            listOf("4/5", "8/5", "2/5", "4/10"), 0,
            "Divide both the numerator and the denominator by 2.", "Simplifying fractions", ""),
    )

    /** Subtraction practice for the second demo sheet. */
    val meeraPractice: List<Question> = listOf(
        Question("p1", "What is 12 - 5?",
            listOf("7", "6", "8", "17"), 0,
            "Count down from 12, 5 times.", "Subtraction", ""),
        Question("p2", "What is 10 - 3?",
            listOf("8", "7", "6", "13"), 1,
            "Count down from 10, 3 times.", "Subtraction", ""),
        Question("p3", "What is 14 - 4?",
            listOf("9", "11", "10", "18"), 2,
            "Count down from 14, 4 times.", "Subtraction", ""),
        Question("p4", "What is 18 - 7?",
            listOf("10", "11", "12", "25"), 1,
            "Count down from 18, 7 times.", "Subtraction", ""),
        Question("p5", "What is 20 - 9?",
            listOf("11", "10", "29", "12"), 0,
            "Count down from 20, 9 times.", "Subtraction", ""),
    )

    /**
     * The family quiz: questions alternate between the subtraction and
     * fractions skills, each tagged with the child it is meant for.
     */
    val familyQuiz: List<Question> = listOf(
        Question("z1", "What is 5 - 2?",
            listOf("2", "4", "1", "3"), 3,
            "Subtraction means taking one number away from another.", "Subtraction", "meera"),
        Question("z2", "Simplify 4/8.",
            listOf("2/4", "2/8", "1/2", "1/4"), 2,
            "Simplifying fractions means finding the simplest form.", "Simplifying fractions", "arjun"),
        Question("z3", "What is 7 - 3?",
            listOf("5", "4", "3", "2"), 1,
            "Subtraction means taking one number away from another.", "Subtraction", "meera"),
        Question("z4", "What is 1/3 + 1/6?",
            listOf("2/3", "1/2", "1/6", "1/3"), 1,
            "Adding fractions with different denominators requires finding a common denominator.", "Adding fractions", "arjun"),
        Question("z5", "What is 10 - 5?",
            listOf("4", "5", "7", "6"), 1,
            "Subtraction means taking one number away from another.", "Subtraction", "meera"),
        Question("z6", "Simplify 6/12.",
            listOf("1/3", "3/6", "1/2", "2/4"), 2,
            "Simplifying fractions means finding the simplest form.", "Simplifying fractions", "arjun"),
        Question("z7", "What is 8 - 4?",
            listOf("2", "3", "4", "5"), 2,
            "Subtraction means taking one number away from another.", "Subtraction", "meera"),
        Question("z8", "What is 2/5 + 1/5?",
            listOf("3/10", "2/10", "1/5", "3/5"), 3,
            "Adding fractions with the same denominator means adding the numerators.", "Adding fractions", "arjun"),
        Question("z9", "What is 9 - 3?",
            listOf("4", "6", "3", "5"), 1,
            "Subtraction means taking one number away from another.", "Subtraction", "meera"),
    )
}
