// Stand-in for the Firestore SDK's FirebaseFirestore (not available here): only its database.
package com.google.firebase.firestore

import model.DatabaseIdentity

class FirebaseFirestore(@JvmField val databaseId: DatabaseIdentity)
