package tech.dorvinix.dpp.login

/** Which of the two login steps is showing. */
enum class LoginStep { Email, Code }
