/*
 * Holds the user's scrapbook: a grid of favourite stops and standalone photos, a list of game
 * photos and answered quizzes, plus sharing ids and profile fields. The object is stored whole
 * through the Pref proxy. Copies waiting to be sent are kept as Base64 Java-serialized strings in
 * a queued set and matched by internalId, and share emails wait beside them as small JSON strings.
 * currentScrapbook loads or creates the instance and merges in new favourites and quizzes.
 * serialize() turns the items into maps, keeps them in transient fields and writes the whole
 * object as JSON with Jackson.
 */
package com.brisalio.soltatix.data;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public class AMScrapbook implements Serializable {
	private static final long serialVersionUID = 2L;
    /**
     * Backing store for the scrapbook, both queues and the uploaded-photo ids, built by
     * Preferences.create from the Pref interface.
     */
    private static final Pref pref = Preferences.create(Pref.class, Autour.getAndroidApplication());
    public static final ObjectMapper objectmapper = new ObjectMapper();
    /**
     * Snapshots of the item maps, filled only by serialize() and read by Jackson through getGItems
     * and getLItems. They are transient, so Java serialization never keeps them, and they are null
     * until serialize() runs.
     */
    private transient ImmutableList<Map<?, ?>> mGridItems;
    private transient ImmutableList<Map<?, ?>> mListItems;

	/**
	 * Base of every scrapbook entry. uid is the id of the related Stop or QuizModel, 0 for a
	 * standalone photo, or the caller's value for a game photo. serialize returns null to leave
	 * the item out of the JSON, and onDelete runs only after removeItem has really removed the
	 * item.
	 */
	public abstract static class Item implements Serializable {
		private static final long serialVersionUID = 2L;

		private final long uid;

		Item(long uid) {
			this.uid = uid;
		}

		public long getUid() {
			return uid;
		}

        @Nullable
        public abstract Map<?, ?> serialize();

		public void onDelete() {
		}
	}

	public static class StopItem extends Item {
		public StopItem(Stop stop) {
			super(stop.uid);
		}

		public Stop getStop() {
			return Datastore.getVersionById(getUid(), Stop.class);
		}

        @Override
        public Map<?, ?> serialize() {
            // Stop items are left out of the JSON while favourites are disabled.
            if (!AMConfig.areFavouritesEnabled()) {
                return null;
            }

            return (Map<?, ?>)ImmutableMap.of(
                "type", "stop",
                "stop_id", getUid()
            );
        }

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StopItem)) {
				return false;
			}

			// Looks both stops up in the Datastore and compares their uids; removeItem depends on
			// this equality through LinkedList.remove.
			return getStop().uid == ((StopItem)obj).getStop().uid;
		}
	}

	public static class PhotoItem extends Item {
		private static final long serialVersionUID = 2L;

		private final String filePath;

		/**
		 * Standalone photo, stored with uid 0.
		 */
		public PhotoItem(File file) {
			super(0);
			this.filePath = file.getPath();
		}

		public PhotoItem(File file, long uid) {
			super(uid);
			this.filePath = file.getPath();
		}

        public PhotoItem(File file, Stop stop) {
            super(stop.uid);
            this.filePath = file.getPath();
        }

		public Stop getStop() {
			return Datastore.getVersionById(getUid(), Stop.class);
		}

		public File getFile() {
			return new File(filePath);
		}

        public String getFilePath() {
            return this.filePath;
        }

		@Override
		public void onDelete() {
			super.onDelete();
			// Removing a photo also deletes its file on disk.
			getFile().delete();
		}

        @Override
        public Map<?, ?> serialize() {
            // The preference maps a file path to the server id recorded by
            // setScrapbookPhotoUploaded. Until such an id exists, the photo stays out of the JSON.
            String photoId = pref.isScrapbookPhotoUploaded(null, this.getFilePath());

            if (TextUtils.isEmpty(photoId)) {
                return null;
            }

            Stop stop = this.getStop();

            // If the uid resolves to a Stop, the photo is sent as a game photo with its stop_id;
            // otherwise it is sent as a plain photo.
            if (stop != null) {
                return (Map<?, ?>)ImmutableMap.of(
                    "type", "game",
                    "photo_id", photoId,
                    "stop_id", getUid()
                );
            } else {
                return (Map<?, ?>)ImmutableMap.of(
                    "type", "photo",
                    "photo_id", photoId
                );
            }
        }

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PhotoItem)) {
				return false;
			}

			// Two photos are equal when their stored paths match, whatever their uids.
			return getFilePath().equals(((PhotoItem)obj).getFilePath());
		}
	}

	public static class QuizItem extends Item {
		public QuizItem(QuizModel quiz) {
			super(quiz.uid);
		}

		public QuizModel getQuiz() {
			return Datastore.getVersionById(getUid(), QuizModel.class);
		}

        @Override
        public Map<?, ?> serialize() {
            // Quizzes are left out of the JSON while scorekeeping is disabled.
            if (!AMConfig.isScrapbookScorekeepingEnabled()) {
                return null;
            }

           // The result map must hold correct_answered, total_answered and score. A missing key
           // yields a null value, and ImmutableMap.of throws on null values.
           Map<String, Integer> result = getQuiz().getQuizResult();

           return (Map<?, ?>)ImmutableMap.of(
               "type", "quiz",
               "quiz_id", getUid(),
               "correct_questions", result.get("correct_answered"),
               "total_questions", result.get("total_answered"),
               "score", result.get("score")
           );
        }

		@Override
		public void onDelete() {
			super.onDelete();
			// The flag keeps loadAllQuizzes from adding this quiz back on a later load.
			getQuiz().setIsRemovedFromScrapbook(true);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof QuizItem)) {
				return false;
			}

			return getUid() == ((QuizItem)obj).getUid();
		}
	}

    /**
     * Typed accessors over the stored preferences. isScrapbookPhotoUploaded returns the server id
     * for a path, and the callers here treat an empty result as not uploaded.
     */
    interface Pref {
        void setScrapbookPhotoUploaded(String filePath, String serverId);
        String isScrapbookPhotoUploaded(@Nullable String personID, String filePath);
        AMScrapbook scrapbook();
        void setScrapbook(AMScrapbook scrapbook);
        Set<String> queuedScrapbooks();
        void setQueuedScrapbooks(Set<String> serializedScrapbooks);
        Set<String> queuedEmails();
        void setQueuedEmails(Set<String> queuedEmails);
        SharedPreferences get();
    }

	public static void saveScrapbook(AMScrapbook scrapbook) {
        pref.setScrapbook(scrapbook);
	}

    /**
     * Decodes whichever element the set yields first; the set keeps no queue order. Returns null
     * when the queue is empty or the entry cannot be decoded.
     */
    public static AMScrapbook getfirstQueuedScrapbook() {
        Set<String> scrapbooks = pref.queuedScrapbooks();

        if (scrapbooks != null && scrapbooks.size() > 0) {
            ArrayList scrapbooksArray = new ArrayList(scrapbooks);
            String serialized = (String) scrapbooksArray.get(0);

            return AMScrapbook.fromSerialized(serialized);
        }

        return null;
    }

    public static void setScrapbookPhotoUploaded(String filePath, String serverId) {
        pref.setScrapbookPhotoUploaded(filePath, serverId);
    }

    public static boolean isScrapbookPhotoUploaded(String filePath) {
        return !TextUtils.isEmpty(pref.isScrapbookPhotoUploaded(null, filePath));
    }

    /**
     * Decodes each entry and compares internalId. Only the first match is dropped, entries that
     * cannot be decoded are kept, and the set is always written back, as an empty set if none was
     * stored.
     */
    public static void removeQueuedScrapbook(AMScrapbook scrapbook) {
        Set<String> scrapbooks = pref.queuedScrapbooks();
        List scrapbookArr = new ArrayList();

        if (scrapbooks != null && scrapbooks.size() > 0) {
            scrapbookArr = new ArrayList(scrapbooks);

            for (int i = 0; i < scrapbookArr.size(); i++) {
                String serialized = (String) scrapbookArr.get(i);
                AMScrapbook temp = AMScrapbook.fromSerialized(serialized);

                if (temp != null && temp.getInternalId().equals(scrapbook.getInternalId())) {
                    scrapbookArr.remove(i);
                    break;
                }
            }
        }

        pref.setQueuedScrapbooks(new HashSet<>(scrapbookArr));
    }

    /**
     * Drops the first entry whose email field equals the given address. An entry that fails to
     * parse or lacks the field throws JSONException and is kept.
     */
    public static void removeQueuedEmail(String email) {
        Set<String> emails = pref.queuedEmails();
        List emailsArr = new ArrayList();

        if (emails != null && emails.size() > 0) {
            emailsArr = new ArrayList(emails);

            for (int i = 0; i < emailsArr.size(); i++) {
                try {
                    JSONObject emailJSON = new JSONObject((String) emailsArr.get(i));

                    if (emailJSON.get("email").equals(email)) {
                        emailsArr.remove(i);
                        break;
                    }
                } catch (JSONException e) {}
            }
        }

        pref.setQueuedEmails(new HashSet<>(emailsArr));
    }

    /**
     * Replaces the queued copy that has the same internalId in place, or appends a new one.
     * Re-queuing an edited scrapbook therefore updates its entry instead of adding a second, and
     * the stored copy reflects the object at call time.
     */
    public static void saveQueuedScrapbook(AMScrapbook scrapbook) {
        Set<String> scrapbooks = pref.queuedScrapbooks();
        List scrapbookArr = new ArrayList();
        String serialized = AMScrapbook.toSerialized(scrapbook);
        Boolean replaced = false;

        if (scrapbooks != null && scrapbooks.size() > 0) {
            scrapbookArr = new ArrayList(scrapbooks);

            for (int i = 0; i < scrapbookArr.size(); i++) {
                String temp = (String) scrapbookArr.get(i);
                AMScrapbook s = AMScrapbook.fromSerialized(temp);

                if (s != null && s.getInternalId().equals(scrapbook.getInternalId())) {
                    scrapbookArr.set(i, serialized);
                    replaced = true;
                    break;
                }
            }
        }

        if (!replaced) {
            scrapbookArr.add(serialized);
        }

        pref.setQueuedScrapbooks(new HashSet<>(scrapbookArr));
    }

    /**
     * Queues one JSON entry per address, holding email and public_id. If email E is queued with
     * public_id P1 and is saved again with P2, the old entry is replaced rather than joined by a
     * second. If the JSON cannot be built, nothing is queued.
     */
    public static void saveQueuedEmail(String email, String scrapbookId) {
        Set<String> emails = pref.queuedEmails();
        List emailsArr = new ArrayList();
        JSONObject emailJSON = new JSONObject();
        Boolean replaced = false;

        try {
            emailJSON.put("email", email);
            emailJSON.put("public_id", scrapbookId);
        } catch (JSONException e) {
            return;
        }

        String emailStr = emailJSON.toString();

        if (emails != null && emails.size() > 0) {
            emailsArr = new ArrayList(emails);

            for (int i = 0; i < emailsArr.size(); i++) {
                try {
                    JSONObject temp = new JSONObject((String) emailsArr.get(i));

                    if (temp.get("email").equals(email)) {
                        emailsArr.set(i, emailStr);
                        replaced = true;
                        break;
                    }
                } catch (JSONException e) {}
            }
        }

        if (!replaced) {
            emailsArr.add(emailStr);
        }

        pref.setQueuedEmails(new HashSet<>(emailsArr));
    }

    /**
     * Returns the first queued email as a map with the keys written by saveQueuedEmail, or null
     * when the queue is empty or the entry is not valid JSON.
     */
    public static Map<String, Object> getFirstQueuedEmail() {
        Set<String> emails = pref.queuedEmails();

        if (emails != null && emails.size() > 0) {
            ArrayList emailsArray = new ArrayList(emails);
            String emailStringified = (String) emailsArray.get(0);

            try {
                return jsonToMap(emailStringified);
            } catch (JSONException e) {}
        }

        return null;
    }

    /**
     * Copies top-level keys only; nested objects and arrays stay as JSONObject and JSONArray
     * values.
     */
    public static Map<String, Object> jsonToMap(String json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        JSONObject object = new JSONObject(json);

        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();

            retMap.put(key, object.get(key));
        }

        return retMap;
    }

    /**
     * Reverses toSerialized with a Base64 decode followed by Java deserialization. Any failure,
     * including bad Base64 or a class whose serialVersionUID no longer matches, yields null.
     */
    public static AMScrapbook fromSerialized(String serializedString) {
        AMScrapbook scrapbookObj = null;

        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                new ByteArrayInputStream(
                    Base64.decode(serializedString, Base64.DEFAULT)
                )
            );

            scrapbookObj = (AMScrapbook) objectInputStream.readObject();
        } catch (Exception e) {}

        return scrapbookObj;
    }

    /**
     * Java-serializes the object and Base64-encodes the bytes. Transient fields are dropped, and
     * any failure gives null.
     */
    @Nullable
    public static String toSerialized(AMScrapbook scrapbookObj) {
        String serializedObject = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            objectOutputStream.writeObject(scrapbookObj);
            serializedObject = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {}

        return serializedObject;
    }

    /**
     * Clears every key in the SharedPreferences that Pref exposes, not only the current scrapbook.
     */
    public static void resetScrapbook() {
        pref.get().edit().clear().apply();
    }

	/**
	 * Loads the stored scrapbook, or creates and stores a new one. A stored scrapbook is topped up
	 * with new favourites and answered quizzes and saved again only when something was added.
	 */
	public static AMScrapbook currentScrapbook() {
		AMScrapbook scrapbook = pref.scrapbook();

		if (scrapbook == null) {
			scrapbook = new AMScrapbook();
			saveScrapbook(scrapbook);
		} else {
			if (scrapbook.loadAllFavorites()) {
				saveScrapbook(scrapbook);
			}
			if (scrapbook.loadAllQuizzes()) {
				saveScrapbook(scrapbook);
			}
		}

		return scrapbook;
	}

    /**
     * Written as application_id, read from the app configuration each time the object is
     * serialized.
     */
    @JsonProperty("application_id")
    public String getCleanLastName() {
        return String.valueOf(AutourActivityBase.getConfig().getApplicationId());
    }

	/**
	 * Grid holds favourite stops and standalone photos; list holds game photos and quizzes.
	 */
	private final LinkedList<Item> gridItems = new LinkedList<>();
	private final LinkedList<Item> listItems = new LinkedList<>();
	/**
	 * Random UUID used to match queued copies of this scrapbook.
	 */
	private String internalId = null;
	private String publicId = "";
	private String privateId = "";
	private String shareUrl = "";
    private File profileImageFile = null;
    @JsonProperty("profile_user")
    private String profileUser;
    @JsonProperty("profile_location")
    private String profileLocation;

	/**
	 * A new scrapbook gets its id and straight away collects current favourites and answered
	 * quizzes.
	 */
	public AMScrapbook() {
		generateInternalId();
		loadAllFavorites();
		loadAllQuizzes();
	}

    /**
     * Server id recorded for the profile image's absolute path. It is null when no image is set,
     * and then left out of the JSON.
     */
    @JsonProperty("profile_image_id")
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public String getProfileImageId() {
        if (profileImageFile != null) {
            return pref.isScrapbookPhotoUploaded(null, profileImageFile.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * Private getters that hand the serialize() snapshots to Jackson as grid_items and list_items.
     */
    @JsonProperty("grid_items")
    private List<Map<?, ?>> getGItems() {
        return mGridItems;
    }

    @JsonProperty("list_items")
    private List<Map<?, ?>> getLItems() {
        return mListItems;
    }

    @JsonIgnore
	public String getInternalId() {
		return internalId;
	}
    /**
     * Returns the live list, so a caller who changes it changes the scrapbook.
     */
    @JsonIgnore
	public List<Item> getGridItems() {
		return gridItems;
	}
    @JsonIgnore
	public List<Item> getListItems() {
		return listItems;
	}

    /**
     * Builds maps for both collections, drops items whose serialize returned null, stores the
     * results in mGridItems and mListItems, then writes this object with Jackson. On an
     * IOException it passes the error to Debug.throwIfDebug and returns null.
     */
    public String serialize() {
        try {
            ImmutableList<Map<?, ?>> items = FluentIterable.from(getGridItems())
                .transform(new Function<Item, Map<?, ?>>() {
                    @Override
                    @Nullable
                    public Map<?, ?> apply(@Nullable Item item) {
                        return item == null ? null : item.serialize();
                    }
                })
                .filter(Predicates.notNull())
                .toList();

            ImmutableList.Builder<Map<?, ?>> builder = ImmutableList.builder();

            builder.addAll(items);
            mGridItems = builder.build();

            ImmutableList<Map<?, ?>> listItems = FluentIterable.from(getListItems())
                .transform(new Function<Item, Map<?, ?>>() {
                    @Override
                    @Nullable
                    public Map<?, ?> apply(@Nullable Item item) {
                        return item == null ? null : item.serialize();
                    }
                })
                .filter(Predicates.notNull())
                .toList();

            ImmutableList.Builder<Map<?, ?>> listBuilder = ImmutableList.builder();

            listBuilder.addAll(listItems);
            mListItems = listBuilder.build();

            // Must run after both snapshots are set, because Jackson reads them through the
            // private getters.
            return objectmapper.writeValueAsString(this);
        } catch (IOException e) {
            Debug.throwIfDebug(e);
            return null;
        }
    }

    /**
     * Gives the scrapbook a new identity, so a queued copy under the old id will no longer match.
     */
    public void generateInternalId() {
		internalId = UUID.randomUUID().toString();
	}

	/**
	 * Skips stops whose uid is already in the grid.
	 */
	public void addStopItem(Stop stop) {
		if (!gridContains(stop)) {
			Item item = new StopItem(stop);

			addToGrid(item);
		}
	}

    /**
     * Scans only the list, from its end, so it returns the newest game photo. Photos added with
     * addPhotoItem live in the grid and are never returned, and the result is null when the list
     * holds no photo.
     */
    public File lastSavedPhoto() {
        for (int i = (listItems.size() - 1); i >= 0; i--) {
            Item item = listItems.get(i);
            if (item instanceof PhotoItem) {
                return ((PhotoItem) item).getFile();
            }
        }

        return null;
    }

	/**
	 * Standalone photos are not checked for duplicates.
	 */
	public void addPhotoItem(File photo) {
		Item item = new PhotoItem(photo);

		addToGrid(item);
	}

	/**
	 * When the item is serialized, the uid is looked up as a Stop id.
	 */
	public void addGamePhotoItem(File photo, long uid) {
		Item item = new PhotoItem(photo, uid);

		addToList(item);
	}

	public void addQuizItem(QuizModel quiz) {
		if (!listContains(quiz)) {
			Item item = new QuizItem(quiz);

			addToList(item);
		}
	}

	/**
	 * Tries the list first, and the short-circuit searches the grid only when the list had no
	 * equal item. onDelete runs only after a real removal.
	 */
	public void removeItem(Item item) {
		if (listItems.remove(item) || gridItems.remove(item)) {
			item.onDelete();
		}
	}

    /**
     * Removes the first stop entry for this stop without calling onDelete. The break also stops
     * iteration over a LinkedList after it has changed, which would throw
     * ConcurrentModificationException.
     */
    public void removeGridItem(Stop stop) {
        for (Item item : gridItems) {
            if (item instanceof StopItem && ((StopItem)item).getStop().uid == stop.uid) {
                gridItems.remove(item);
                break;
            }
        }
    }

	public void addToGrid(Item item) {
		gridItems.add(item);
	}

	public void addToList(Item item) {
		listItems.add(item);
	}

	/**
	 * Matches on uid alone, whatever the item type.
	 */
	public boolean gridContains(final VersionedModel object) {
		return FluentIterable.from(gridItems).anyMatch(new Predicate<Item>() {
			@Override
			public boolean apply(@Nullable Item item) {
				return item != null && item.getUid() == object.uid;
			}
		});
	}

	public boolean listContains(final VersionedModel object) {
		return FluentIterable.from(listItems).anyMatch(new Predicate<Item>() {
			@Override
			public boolean apply(@Nullable Item item) {
				return item != null && item.getUid() == object.uid;
			}
		});
	}

    public void setProfileImageFile(File newProfileImageFile) {
        profileImageFile = newProfileImageFile;
    }
    @JsonIgnore
    public File getProfileImageFile() {
        return profileImageFile;
    }
	/**
	 * Setting the public id, private id or share URL saves the scrapbook at once; the profile
	 * setters do not save.
	 */
	public void setPublicId(String id) {
		publicId = id;
		saveScrapbook(this);
	}
    @JsonIgnore
	public String getPublicId() {
		return publicId;
	}
	public void setPrivateId(String id) {
		privateId = id;
		saveScrapbook(this);
	}
    @JsonIgnore
	public String getPrivateId() {
		return privateId;
	}
	public void setProfileUser(String name) {
		profileUser = name;
	}
    @JsonIgnore
	public String getProfileUser() {
		return profileUser;
	}
	public void setProfileLocation(String location) {
		profileLocation = location;
	}
    @JsonIgnore
	public String getProfileLocation() {
		return profileLocation;
	}
	public void setShareUrl(String url) {
		shareUrl = url;
		saveScrapbook(this);
	}
    @JsonIgnore
	public String getShareUrl() {
		return shareUrl;
	}

	/**
	 * Adds favourite stops missing from the grid and returns true if any were added. Stops that
	 * are no longer favourites stay in the grid.
	 */
	public boolean loadAllFavorites() {
		boolean updatedScrapbook = false;
		List<Stop> favorites = Favorites.listFavorites(Stop.class);

		for (Stop favorite : favorites) {
			if (!gridContains(favorite)) {
				addStopItem(favorite);
				updatedScrapbook = true;
			}
		}

		return updatedScrapbook;
	}

	/**
	 * Adds answered quizzes that are not yet listed and were not removed through
	 * QuizItem.onDelete; returns true when the list grew.
	 */
	public boolean loadAllQuizzes() {
		boolean updatedScrapbook = false;
		Iterable<QuizModel> quizzes = Datastore.iterate(new TypeReference<QuizModel>() {
		});

		for (QuizModel quiz : quizzes) {
			if (!quiz.isAnswered() || listContains(quiz) || quiz.isRemovedFromScrapbook()) {
				continue;
			}

			addQuizItem(quiz);
			updatedScrapbook = true;
		}

		return updatedScrapbook;
	}
}
