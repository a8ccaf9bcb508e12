/*
 * MathEngine turns a calculator expression string into a Double and display text in four stages:
 * evaluate trims the input and appends missing closing parentheses, tokenize splits it into
 * tokens, toRpn reorders them into postfix order with the shunting-yard method, evaluateRpn runs
 * that order on a value stack, and formatResult renders the number. The object keeps no state
 * between calls; only the EPSILON constant is shared. toRpn depends on the precedence and
 * associativity carried by the tokens that tokenize builds. evaluateRpn expects output from toRpn,
 * so any parenthesis token reaching it is an error. evaluate turns every thrown exception into an
 * EvaluationResult.Error, so callers of evaluate never see an exception.
 */
package com.ralmelin.calc.engine

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object MathEngine {

    /**
     * Near-zero threshold for the trig branches: sin, cos and tan results smaller than this become
     * 0.0, and tan is refused when cos is smaller. For example, sin(180) in degrees comes out near
     * 1.2e-16 and is shown as 0.
     */
    private const val EPSILON = 1e-12

    /**
     * Tokenizes the incoming math string.
     * Inserts implicit multiplication where needed (e.g. 2sin(30)).
     */
    fun tokenize(input: String): List<Token> {
        // Normalize symbols
        val sanitized = input
            .replace("×", "*")
            .replace("÷", "/")
            .replace("−", "-")
            .replace(" ", "")

        val tokens = mutableListOf<Token>()
        // Shared cursor: the number and word branches advance it themselves and skip the shared
        // increment at the loop's end with continue.
        var i = 0
        var expectingOperand = true // Tracks whether we can parse prefix ops like unary sign

        while (i < sanitized.length) {
            val char = sanitized[i]

            when {
                char.isDigit() || char == '.' -> {
                    // Parse number
                    val sb = StringBuilder()
                    var dotCount = 0
                    while (i < sanitized.length && (sanitized[i].isDigit() || sanitized[i] == '.')) {
                        if (sanitized[i] == '.') {
                            dotCount++
                            if (dotCount > 1) break // Prevent multiple dots in single number
                        }
                        sb.append(sanitized[i])
                        i++
                    }
                    tokens.add(Token(TokenType.NUMBER, sb.toString()))
                    expectingOperand = false
                    continue
                }
                // There is no unary plus, so a leading "+3" yields PLUS with a single operand and
                // fails with "Incomplete expression".
                char == '+' -> {
                    tokens.add(Token(TokenType.PLUS, "+", 1))
                    expectingOperand = true
                }
                char == '-' -> {
                    // A minus is unary at the start, after an operator, after '(' or after a
                    // function name. In "2*-3" it becomes UNARY_MINUS, and "--3" gives two unary
                    // minuses that evaluate back to 3.
                    if (expectingOperand) {
                        tokens.add(Token(TokenType.UNARY_MINUS, "neg", 4, true))
                        expectingOperand = true
                    } else {
                        tokens.add(Token(TokenType.MINUS, "-", 1))
                        expectingOperand = true
                    }
                }
                char == '*' -> {
                    tokens.add(Token(TokenType.MULTIPLY, "*", 2))
                    expectingOperand = true
                }
                char == '/' -> {
                    tokens.add(Token(TokenType.DIVIDE, "/", 2))
                    expectingOperand = true
                }
                char == '^' -> {
                    tokens.add(Token(TokenType.POWER, "^", 3, true))
                    expectingOperand = true
                }
                // Percent is postfix and leaves expectingOperand false, so in "50%-10" the minus
                // is binary.
                char == '%' -> {
                    tokens.add(Token(TokenType.PERCENT, "%", 5))
                    expectingOperand = false
                }
                char == '(' -> {
                    // Handle implicit multiplication e.g. 2(3 + 4)
                    if (tokens.isNotEmpty()) {
                        val prev = tokens.last()
                        // A '(' right after a number, constant, closing parenthesis or percent
                        // gets a MULTIPLY first. "2(3+4)" tokenizes like "2*(3+4)", and "(1)(2)"
                        // becomes "(1)*(2)".
                        if (prev.type == TokenType.NUMBER || prev.type == TokenType.RPAREN ||
                            prev.type == TokenType.CONSTANT || prev.type == TokenType.PERCENT) {
                            tokens.add(Token(TokenType.MULTIPLY, "*", 2))
                        }
                    }
                    tokens.add(Token(TokenType.LPAREN, "("))
                    expectingOperand = true
                }
                char == ')' -> {
                    tokens.add(Token(TokenType.RPAREN, ")"))
                    expectingOperand = false
                }
                char.isLetter() -> {
                    // Parse word (function or constant)
                    val sb = StringBuilder()
                    while (i < sanitized.length && sanitized[i].isLetter()) {
                        sb.append(sanitized[i])
                        i++
                    }
                    // Letters are read greedily as one word, so "sinpi" is a single unknown word
                    // rather than sin followed by pi, and it fails later as "Unknown function:
                    // sinpi". "π" counts as a letter and is matched below.
                    val word = sb.toString().lowercase()

                    // Handle implicit multiplication e.g. 2sin(...)
                    if (tokens.isNotEmpty()) {
                        val prev = tokens.last()
                        // Same implicit multiplication as for '(', so "2pi" is 2*pi. A number
                        // after a constant is not joined, so "pi2" leaves two values and fails as
                        // "Invalid expression".
                        if (prev.type == TokenType.NUMBER || prev.type == TokenType.RPAREN ||
                            prev.type == TokenType.CONSTANT || prev.type == TokenType.PERCENT) {
                            tokens.add(Token(TokenType.MULTIPLY, "*", 2))
                        }
                    }

                    when (word) {
                        "π", "pi" -> {
                            tokens.add(Token(TokenType.CONSTANT, Math.PI.toString()))
                            expectingOperand = false
                        }
                        "e" -> {
                            tokens.add(Token(TokenType.CONSTANT, Math.E.toString()))
                            expectingOperand = false
                        }
                        "sin", "cos", "tan", "asin", "acos", "atan",
                        "ln", "log", "sqrt", "cbrt", "abs", "fact" -> {
                            // A function name leaves expectingOperand true, so "sin-30" reads as
                            // sin of -30. Without parentheses a function takes only the next
                            // operand: "sin30+1" becomes 30 sin 1 + in RPN, which gives 1.5 in
                            // degrees.
                            tokens.add(Token(TokenType.FUNCTION, word, 4))
                            expectingOperand = true
                        }
                        else -> {
                            // Unknown words are kept as functions; evaluation rejects them
                            tokens.add(Token(TokenType.FUNCTION, word, 4))
                            expectingOperand = true
                        }
                    }
                    continue
                }
                char == '!' -> {
                    // The postfix factorial is a FUNCTION token, so toRpn holds it on the operator
                    // stack. "5!+1" becomes 5 fact 1 + and gives 121, and "3+5!" becomes 3 5 fact
                    // + and gives 123.
                    tokens.add(Token(TokenType.FUNCTION, "fact", 5)) // postfix factorial
                    expectingOperand = false
                }
                else -> {
                    // Unrecognized character, skip it safely
                }
            }
            // Every single-character token moves on by one; numbers and words have already.
            i++
        }

        return tokens
    }

    /**
     * Shunting-Yard algorithm to generate RPN list.
     */
    fun toRpn(tokens: List<Token>): List<Token> {
        // Both lists are used as stacks with the last element as the top. opStack holds operators,
        // functions and open parentheses until their operands have been emitted.
        val output = mutableListOf<Token>()
        val opStack = mutableListOf<Token>()

        for (token in tokens) {
            when (token.type) {
                TokenType.NUMBER, TokenType.CONSTANT -> {
                    output.add(token)
                }
                // A function waits on the stack until the closing parenthesis of its argument pops
                // it, or until an operator of lower or equal precedence arrives.
                TokenType.FUNCTION -> {
                    opStack.add(token)
                }
                // Its operand is already in the output, so appending the token applies it to that
                // value alone. "2+50%" becomes 2 50 % + and gives 2.5, and "(1+2)%" gives 0.03.
                TokenType.PERCENT -> {
                    // Postfix operator: goes straight to the output.
                    output.add(token)
                }
                TokenType.PLUS, TokenType.MINUS, TokenType.MULTIPLY, TokenType.DIVIDE, TokenType.POWER, TokenType.UNARY_MINUS -> {
                    while (opStack.isNotEmpty()) {
                        val top = opStack.last()
                        if (top.type == TokenType.LPAREN) break

                        // Equal precedence pops only for left-associative operators. "8-3-2"
                        // becomes 8 3 - 2 - and gives 3, while "2^3^2" keeps the first ^ on the
                        // stack and becomes 2 3 2 ^ ^, which is 2^9 = 512.
                        val topIsHigher = if (token.isRightAssociative) {
                            top.precedence > token.precedence
                        } else {
                            top.precedence >= token.precedence
                        }

                        if (topIsHigher) {
                            output.add(opStack.removeAt(opStack.size - 1))
                        } else {
                            break
                        }
                    }
                    opStack.add(token)
                }
                TokenType.LPAREN -> {
                    opStack.add(token)
                }
                // The operators inside the parentheses are emitted in stack order, and the '('
                // itself is discarded, so no parenthesis reaches the output.
                TokenType.RPAREN -> {
                    var foundLparen = false
                    while (opStack.isNotEmpty()) {
                        val top = opStack.removeAt(opStack.size - 1)
                        if (top.type == TokenType.LPAREN) {
                            foundLparen = true
                            break
                        } else {
                            output.add(top)
                        }
                    }
                    // A ')' with no matching '(' fails here. evaluate only appends ')' characters
                    // and never adds '(', so "1+2)" ends in this error.
                    if (!foundLparen) {
                        throw IllegalArgumentException("Mismatched parentheses")
                    }
                    // If function is waiting, pop it too
                    if (opStack.isNotEmpty() && opStack.last().type == TokenType.FUNCTION) {
                        output.add(opStack.removeAt(opStack.size - 1))
                    }
                }
            }
        }

        // Whatever remains is emitted top first. A leftover '(' means an unclosed group, which can
        // reach here only when toRpn is called without evaluate's auto-closing.
        while (opStack.isNotEmpty()) {
            val top = opStack.removeAt(opStack.size - 1)
            if (top.type == TokenType.LPAREN || top.type == TokenType.RPAREN) {
                throw IllegalArgumentException("Mismatched parentheses")
            }
            output.add(top)
        }

        return output
    }

    /**
     * Evaluates RPN representation.
     */
    fun evaluateRpn(rpn: List<Token>, angleUnit: AngleUnit = AngleUnit.DEG): Double {
        // Operands are pushed as they arrive, and each operator pops its inputs from the end. A
        // well-formed RPN list leaves exactly one value.
        val stack = mutableListOf<Double>()

        for (token in rpn) {
            when (token.type) {
                TokenType.NUMBER, TokenType.CONSTANT -> {
                    stack.add(token.value.toDoubleOrNull() ?: throw IllegalArgumentException("Invalid number: ${token.value}"))
                }
                TokenType.FUNCTION -> {
                    when (token.value) {
                        "sin" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("sin requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            // In DEG mode the argument is converted to radians first, so sin(30)
                            // gives 0.5.
                            val rad = if (angleUnit == AngleUnit.DEG) Math.toRadians(v) else v
                            val res = sin(rad)
                            stack.add(if (abs(res) < EPSILON) 0.0 else res)
                        }
                        "cos" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("cos requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            val rad = if (angleUnit == AngleUnit.DEG) Math.toRadians(v) else v
                            val res = cos(rad)
                            stack.add(if (abs(res) < EPSILON) 0.0 else res)
                        }
                        "tan" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("tan requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            val rad = if (angleUnit == AngleUnit.DEG) Math.toRadians(v) else v
                            // tan is refused where cos is effectively zero. tan(90) in degrees has
                            // cos near 6e-17, so it fails as "Domain error" instead of returning a
                            // huge finite value.
                            if (abs(cos(rad)) < EPSILON) throw ArithmeticException("Domain error")
                            val res = tan(rad)
                            stack.add(if (abs(res) < EPSILON) 0.0 else res)
                        }
                        "asin" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("asin requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            if (v < -1 || v > 1) throw ArithmeticException("Domain error: asin in [-1, 1]")
                            var res = asin(v)
                            // Inverse trig results come back in the selected unit, so asin(1) in
                            // DEG is about 90.
                            if (angleUnit == AngleUnit.DEG) res = Math.toDegrees(res)
                            stack.add(res)
                        }
                        "acos" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("acos requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            if (v < -1 || v > 1) throw ArithmeticException("Domain error: acos in [-1, 1]")
                            var res = acos(v)
                            if (angleUnit == AngleUnit.DEG) res = Math.toDegrees(res)
                            stack.add(res)
                        }
                        "atan" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("atan requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            var res = atan(v)
                            if (angleUnit == AngleUnit.DEG) res = Math.toDegrees(res)
                            stack.add(res)
                        }
                        "ln" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("ln requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            if (v <= 0) throw ArithmeticException("Domain error: ln(x) for x > 0")
                            stack.add(ln(v))
                        }
                        "log" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("log requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            if (v <= 0) throw ArithmeticException("Domain error: log(x) for x > 0")
                            stack.add(log10(v))
                        }
                        "sqrt" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("sqrt requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            if (v < 0) throw ArithmeticException("Domain error: sqrt(x) for x >= 0")
                            stack.add(sqrt(v))
                        }
                        "cbrt" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("cbrt requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            stack.add(Math.cbrt(v))
                        }
                        "abs" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("abs requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            stack.add(abs(v))
                        }
                        "fact" -> {
                            if (stack.isEmpty()) throw IllegalArgumentException("factorial requires argument")
                            val v = stack.removeAt(stack.size - 1)
                            // The input must be a whole number from 0 to 100, which keeps the
                            // product finite, since 100! is about 9.3e157. For 0 and 1 the loop
                            // range is empty and the result is 1.0.
                            if (v < 0 || v != floor(v) || v > 100) {
                                throw ArithmeticException("Factorial requires non-negative integer <= 100")
                            }
                            var factorial = 1.0
                            val n = v.toInt()
                            for (i in 2..n) {
                                factorial *= i.toDouble()
                            }
                            stack.add(factorial)
                        }
                        else -> throw IllegalArgumentException("Unknown function: ${token.value}")
                    }
                }
                TokenType.PERCENT -> {
                    if (stack.isEmpty()) throw IllegalArgumentException("Malformed percentage")
                    val v = stack.removeAt(stack.size - 1)
                    // Divides the single preceding value by 100, so 50% pushes 0.5.
                    stack.add(v / 100.0)
                }
                TokenType.PLUS -> {
                    if (stack.size < 2) throw IllegalArgumentException("Incomplete expression")
                    // The right operand is popped first. For "8-2" the RPN is 8 2 -, so b = 2, a =
                    // 8 and the result is 6; the same order matters for /, ^ and -.
                    val b = stack.removeAt(stack.size - 1)
                    val a = stack.removeAt(stack.size - 1)
                    stack.add(a + b)
                }
                TokenType.MINUS -> {
                    if (stack.size < 2) throw IllegalArgumentException("Incomplete expression")
                    val b = stack.removeAt(stack.size - 1)
                    val a = stack.removeAt(stack.size - 1)
                    stack.add(a - b)
                }
                TokenType.MULTIPLY -> {
                    if (stack.size < 2) throw IllegalArgumentException("Incomplete expression")
                    val b = stack.removeAt(stack.size - 1)
                    val a = stack.removeAt(stack.size - 1)
                    stack.add(a * b)
                }
                TokenType.DIVIDE -> {
                    if (stack.size < 2) throw IllegalArgumentException("Incomplete expression")
                    val b = stack.removeAt(stack.size - 1)
                    val a = stack.removeAt(stack.size - 1)
                    // Divisors with magnitude below 1e-15 count as zero, so 1/1e-16 is refused as
                    // well as 1/0.
                    if (abs(b) < 1e-15) throw ArithmeticException("Cannot divide by zero")
                    stack.add(a / b)
                }
                TokenType.POWER -> {
                    if (stack.size < 2) throw IllegalArgumentException("Incomplete expression")
                    val b = stack.removeAt(stack.size - 1)
                    val a = stack.removeAt(stack.size - 1)
                    // pow returns NaN for a negative base with a fractional exponent, so
                    // (-8)^(1/3) fails as "Domain error", while cbrt(-8) gives -2.
                    val res = a.pow(b)
                    if (res.isNaN()) throw ArithmeticException("Domain error")
                    stack.add(res)
                }
                TokenType.UNARY_MINUS -> {
                    if (stack.isEmpty()) throw IllegalArgumentException("Malformed unary minus")
                    val v = stack.removeAt(stack.size - 1)
                    stack.add(-v)
                }
                TokenType.LPAREN, TokenType.RPAREN -> throw IllegalStateException("Unexpected parenthesis in RPN")
            }
        }

        // This catches both an empty stack, as for "()", whose RPN is empty, and leftover values,
        // as for "2 3" once the space is removed and the input reads as 23. It also catches
        // adjacent numbers such as "1.2.3".
        if (stack.size != 1) {
            throw IllegalArgumentException("Invalid expression")
        }

        val result = stack[0]
        // Overflow from operations that are not otherwise checked ends here: 10^400 is Infinity
        // and is reported as "Overflow".
        if (result.isNaN()) throw ArithmeticException("Invalid operation")
        if (result.isInfinite()) throw ArithmeticException("Overflow")

        return result
    }

    /**
     * Main helper interface for evaluation.
     */
    fun evaluate(
        expression: String,
        angleUnit: AngleUnit = AngleUnit.DEG,
        decimalPrecision: Int = -1,
        thousandsSeparator: Boolean = true
    ): EvaluationResult {
        // Trimming lets a whitespace-only input return the empty-expression error without
        // tokenizing.
        val trimmed = expression.trim()
        if (trimmed.isEmpty()) {
            return EvaluationResult.Error("Empty expression")
        }

        // Auto-close any unclosed parentheses at the end
        val openCount = trimmed.count { it == '(' }
        // The counts cover the whole string, so "(1+2" becomes "(1+2)" and "sin(30" becomes
        // "sin(30)". Extra ')' characters are left for toRpn to reject.
        val closeCount = trimmed.count { it == ')' }
        val balancedExpr = if (openCount > closeCount) {
            trimmed + ")".repeat(openCount - closeCount)
        } else {
            trimmed
        }

        return try {
            val tokens = tokenize(balancedExpr)
            // Input made only of skipped characters, such as "#", produces no tokens.
            if (tokens.isEmpty()) return EvaluationResult.Error("Empty expression")

            val rpn = toRpn(tokens)
            val rawValue = evaluateRpn(rpn, angleUnit)
            val formatted = formatResult(rawValue, decimalPrecision, thousandsSeparator)

            EvaluationResult.Success(rawValue, formatted)
        } catch (e: ArithmeticException) {
            EvaluationResult.Error(e.message ?: "Math error")
        } catch (e: IllegalArgumentException) {
            EvaluationResult.Error(e.message ?: "Syntax error")
        } catch (e: Exception) {
            EvaluationResult.Error("Invalid expression")
        }
    }

    fun formatResult(
        value: Double,
        decimalPrecision: Int = -1,
        thousandsSeparator: Boolean = true
    ): String {
        // evaluateRpn already throws on NaN and infinity, so these two returns matter only for
        // direct callers.
        if (value.isNaN()) return "NaN"
        if (value.isInfinite()) return if (value > 0) "Infinity" else "-Infinity"

        // Default check if value is an integer. A value that rounds to 0 counts only below 1e-15,
        // like a divisor in evaluateRpn, so 5e-12 goes on to the scientific format.
        val isInt = abs(value) < 1e14 && abs(value - Math.rint(value)) < 1e-11 &&
            (Math.rint(value) != 0.0 || abs(value) < 1e-15)
        // An explicit precision skips the integer path, so 3 with precision 2 prints as "3.00".
        if (isInt && decimalPrecision == -1) {
            val longVal = Math.rint(value).toLong()
            return if (thousandsSeparator) {
                // With Locale.US grouping, 1234567 prints as "1,234,567".
                String.format(Locale.US, "%,d", longVal)
            } else {
                longVal.toString()
            }
        }

        // Check scientific formatting
        if (abs(value) > 0 && (abs(value) >= 1e12 || abs(value) < 1e-7)) {
            val df = DecimalFormat("0.######E0", DecimalFormatSymbols(Locale.US))
            return df.format(value)
        }

        // Standard decimal format
        val symbols = DecimalFormatSymbols(Locale.US)
        if (!thousandsSeparator) {
            symbols.groupingSeparator = '\u0000'
        }
        // A precision from 0 to 10 fixes that many decimal places, so 3.14159 with precision 2
        // gives "3.14". Any other value, including the default -1, gives up to 10 optional places
        // with trailing zeros dropped.
        val pattern = if (decimalPrecision >= 0 && decimalPrecision < 11) {
            if (decimalPrecision == 0) {
                if (thousandsSeparator) "#,##0" else "0"
            } else {
                val zeroes = "0".repeat(decimalPrecision)
                if (thousandsSeparator) "#,##0.$zeroes" else "0.$zeroes"
            }
        } else {
            // Default up to 10 decimal places, rounded off
            if (thousandsSeparator) "#,##0.##########" else "0.##########"
        }

        val df = DecimalFormat(pattern, symbols)
        // HALF_UP rounds ties away from zero, so 2.5 with precision 0 gives "3", whereas
        // DecimalFormat's default HALF_EVEN would give "2".
        df.roundingMode = RoundingMode.HALF_UP
        return df.format(value)
    }
}
