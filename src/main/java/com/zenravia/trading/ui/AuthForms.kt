/*
 * Draws the sign-in, registration, e-mail verification, forgotten-password and reset screens, plus
 * the brand header. Each form keeps its field text in local saveable state. On submit it passes
 * those values to an AppSessionViewModel action, or it switches screens through navigateAuth. All
 * forms share AuthColumn for the title and spacing, AuthField for inputs, AuthButton, which
 * follows the view model's loading flag, and AuthLink. Icons are passed as any enum value and
 * drawn on a Canvas by AuthIcon, so both AuthFieldIcon and SecurityIcon values work.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.AppSessionViewModel
import com.zenravia.trading.AuthScreen
import com.zenravia.trading.R
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText

@Composable
fun BrandMark() {
    // Shows the 46 dp logo beside the name and a smaller tagline.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.logo_zenravia), contentDescription = "Zenravia logo", modifier = Modifier.size(46.dp))
        Column(Modifier.padding(start = 12.dp)) {
            Text("Zenravia", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text("MT5 trading companion", color = SoftText, fontSize = 12.sp)
        }
    }
}

@Composable
fun LoginForm(viewModel: AppSessionViewModel) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    AuthColumn("Welcome back", "Sign in to follow your MT5 account.") {
        AuthField("Email", email, AuthFieldIcon.Email, KeyboardType.Email) { email = it }
        AuthField("Password", password, AuthFieldIcon.Lock, KeyboardType.Password) { password = it }
        // Email and password are passed exactly as typed.
        AuthButton("Sign in", viewModel) { viewModel.login(email, password) }
        AuthLink("Forgot password?") { viewModel.navigateAuth(AuthScreen.ForgotPassword) }
        AuthLink("Create an account") { viewModel.navigateAuth(AuthScreen.Register) }
    }
}

@Composable
fun RegisterForm(viewModel: AppSessionViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // Unlike LoginForm, this column has 18 dp of padding on every side.
    AuthColumn("Create account", "We e-mail you a code to verify the address.", Modifier.padding(18.dp)) {
        AuthField("Full name", name, AuthFieldIcon.Person) { name = it }
        AuthField("Email", email, AuthFieldIcon.Email, KeyboardType.Email) { email = it }
        AuthField("Password", password, AuthFieldIcon.Lock, KeyboardType.Password) { password = it }
        AuthField("Confirm password", confirm, AuthFieldIcon.Lock, KeyboardType.Password) { confirm = it }
        // Both password fields are passed to register as typed.
        AuthButton("Register", viewModel) { viewModel.register(name, email, password, confirm) }
        AuthLink("Back to sign in") { viewModel.navigateAuth(AuthScreen.Login) }
    }
}

@Composable
fun VerifyForm(viewModel: AppSessionViewModel) {
    var otp by rememberSaveable { mutableStateOf("") }
    // pendingEmail is read from the view model state, so the subtitle changes when it does.
    AuthColumn("Verify your email", "Enter the code sent to ${viewModel.state.pendingEmail}.", Modifier.padding(18.dp)) {
        // KeyboardType.Number only asks for a numeric keypad; it does not stop other characters
        // from being entered or pasted.
        AuthField("Verification code", otp, SecurityIcon.Shield, KeyboardType.Number) { otp = it }
        AuthButton("Verify", viewModel) { viewModel.verifyOtp(otp) }
        AuthLink("Back to sign in") { viewModel.navigateAuth(AuthScreen.Login) }
    }
}

@Composable
fun ForgotForm(viewModel: AppSessionViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    AuthColumn("Forgot password", "We e-mail you a code to set a new password.", Modifier.padding(18.dp)) {
        AuthField("Email", email, AuthFieldIcon.Email, KeyboardType.Email) { email = it }
        AuthButton("Send reset code", viewModel) { viewModel.requestPasswordReset(email) }
        AuthLink("Back to sign in") { viewModel.navigateAuth(AuthScreen.Login) }
    }
}

@Composable
fun ResetForm(viewModel: AppSessionViewModel) {
    var otp by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    AuthColumn("Reset password", "Enter the code sent to ${viewModel.state.pendingEmail}.", Modifier.padding(18.dp)) {
        AuthField("Reset code", otp, SecurityIcon.Shield, KeyboardType.Number) { otp = it }
        // AuthIcon has no branch for SecurityIcon.Lock, so this field falls to its else shape.
        AuthField("New password", password, SecurityIcon.Lock, KeyboardType.Password) { password = it }
        AuthField("Confirm new password", confirm, SecurityIcon.Lock, KeyboardType.Password) { confirm = it }
        // The reset code and both passwords go to confirmPasswordReset as typed.
        AuthButton("Set new password", viewModel) { viewModel.confirmPasswordReset(otp, password, confirm) }
        AuthLink("Back to sign in") { viewModel.navigateAuth(AuthScreen.Login) }
    }
}

@Composable
private fun AuthColumn(title: String, subtitle: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is added after it; children are spaced 12
    // dp apart.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = SoftText, fontSize = 13.sp)
        content()
    }
}

@Composable
private fun AuthField(label: String, value: String, icon: Enum<*>, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    // Masking follows the keyboard type, so any field given KeyboardType.Password is shown as
    // dots.
    val secret = keyboard == KeyboardType.Password
    // singleLine stops Enter from adding a new line in any field.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        leadingIcon = { AuthIcon(icon) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = Mint,
            unfocusedBorderColor = CardStroke,
            focusedLabelColor = Mint,
            unfocusedLabelColor = SoftText,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AuthButton(label: String, viewModel: AppSessionViewModel, onClick: () -> Unit) {
    // While loading is set, the button is disabled and shows "Please wait…", so a second tap
    // cannot send the same request again.
    val loading = viewModel.state.loading
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Mint, contentColor = AppBackground),
    ) { Text(if (loading) "Please wait…" else label, fontWeight = FontWeight.Bold) }
}

@Composable
private fun AuthLink(label: String, onClick: () -> Unit) {
    // Links stay enabled while a request is loading.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label, color = TerminalNavCyan) }
}

/** A field icon drawn as one plain shape per kind. */
@Composable
private fun AuthIcon(icon: Enum<*>) {
    // Shapes are placed at fractions of the 20 dp canvas, so they scale with its size.
    Canvas(Modifier.size(20.dp)) {
        // The 1.6 dp stroke is converted to pixels inside the draw scope, where the screen density
        // is known.
        val stroke = Stroke(width = 1.6.dp.toPx())
        val w = size.width
        val h = size.height
        // Values are compared by equality, so an enum of any class can be passed, and any value
        // without a branch falls to else.
        when (icon) {
            // An outlined rectangle with two lines that meet at its centre, at 55 % of the height.
            AuthFieldIcon.Email -> {
                drawRect(SoftText, Offset(w * .1f, h * .25f), Size(w * .8f, h * .5f), style = stroke)
                drawLine(SoftText, Offset(w * .1f, h * .25f), Offset(w * .5f, h * .55f), stroke.width)
                drawLine(SoftText, Offset(w * .9f, h * .25f), Offset(w * .5f, h * .55f), stroke.width)
            }
            AuthFieldIcon.Person -> {
                // A circle for the head and the upper half of an oval below it, since the arc
                // starts at 180 degrees and sweeps 180.
                drawCircle(SoftText, w * .18f, Offset(w * .5f, h * .32f), style = stroke)
                drawArc(SoftText, 180f, 180f, false, Offset(w * .2f, h * .58f), Size(w * .6f, h * .5f), style = stroke)
            }
            // Six points joined and closed into an outline.
            SecurityIcon.Shield -> drawPath(Path().apply {
                moveTo(w * .5f, h * .1f); lineTo(w * .85f, h * .25f); lineTo(w * .75f, h * .7f)
                lineTo(w * .5f, h * .9f); lineTo(w * .25f, h * .7f); lineTo(w * .15f, h * .25f); close()
            }, SoftText, style = stroke)
            // No stroke style is passed, so this shape is filled rather than outlined like the
            // shield.
            SecurityIcon.Bolt -> drawPath(Path().apply {
                moveTo(w * .6f, h * .1f); lineTo(w * .3f, h * .55f); lineTo(w * .5f, h * .55f); lineTo(w * .4f, h * .9f)
                lineTo(w * .7f, h * .45f); lineTo(w * .5f, h * .45f); close()
            }, SoftText)
            else -> {
                drawArc(SoftText, 180f, 180f, false, Offset(w * .3f, h * .15f), Size(w * .4f, h * .5f), style = stroke)
                drawRect(SoftText, Offset(w * .22f, h * .42f), Size(w * .56f, h * .42f))
            }
        }
    }
}
